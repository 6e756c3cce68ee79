/*
 * Nine data-free constants; their declaration order sets ordinals and values() order.
 */
package com.telsalio.idm.android

enum class Tab {
  Downloads,
  Browser,
  Settings,
  Add,
  Sponsor,
  Logs,
  PasswordManager,
  ReadingList,
  CustomEngines,
}

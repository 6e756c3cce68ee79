// Reader mode for ReaderMode.kt: finds the page's article (the element holding the most paragraph
// text), and answers through the FameReader bridge with its title and cleaned HTML.
(function () {
  try {
    var best = null, bestLen = 0;
    var blocks = document.querySelectorAll('article, main, section, div');
    for (var i = 0; i < blocks.length; i++) {
      var len = 0, ps = blocks[i].querySelectorAll(':scope > p');
      for (var j = 0; j < ps.length; j++) len += ps[j].textContent.trim().length;
      if (len > bestLen) { best = blocks[i]; bestLen = len; }
    }
    if (!best) { FameReader.onResult(document.title, ''); return; }
    var out = [], nodes = best.querySelectorAll('h1, h2, h3, p, li, blockquote, pre, img');
    for (var k = 0; k < nodes.length; k++) {
      var n = nodes[k], tag = n.tagName.toLowerCase();
      if (tag === 'img') { if (n.src) out.push('<img src="' + n.src.replace(/"/g, '&quot;') + '">'); continue; }
      var text = n.textContent.trim();
      if (text) out.push('<' + tag + '>' + text.replace(/&/g, '&amp;').replace(/</g, '&lt;') + '</' + tag + '>');
    }
    var h1 = document.querySelector('h1');
    FameReader.onResult((h1 && h1.textContent.trim()) || document.title, out.join('\n'));
  } catch (e) {
    FameReader.onError(String(e));
  }
})();

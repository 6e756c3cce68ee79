package com.telsalio.idm.android.browser

/**
 * Tiny shunting-yard evaluator. Supports `+`, `-`, `*`, `/`, parens, and
 * unary minus / plus (numeric literals incl. decimals/scientific notation).
 * Returns `null` on any parse / divide-by-zero error.
 */
object ShuntingYard {
    fun eval(expr: String): Double? {
        val tokens = tokenise(expr) ?: return null
        val output = ArrayDeque<Double>()
        // tokens are already in postfix order
        for (tok in tokens) {
            when (tok) {
                "+", "-", "*", "/" -> {
                    applyTop(output, tok) ?: return null
                }
                else -> {
                    val v = tok.toDoubleOrNull() ?: return null
                    output.addLast(v)
                }
            }
        }
        // Anything other than exactly one value left, such as "" or "1 2", returns null.
        return output.singleOrNull()
    }

    private fun precedence(op: String): Int = when (op) {
        "*", "/" -> 2
        "+", "-" -> 1
        "u+", "u-" -> 3
        else -> 0
    }

    private fun applyTop(output: ArrayDeque<Double>, op: String): Double? {
        if (output.size < 2) return null
        val b = output.removeLast()
        val a = output.removeLast()
        val r = when (op) {
            "+" -> a + b
            "-" -> a - b
            "*" -> a * b
            "/" -> {
                // Only an exact zero divisor is rejected; a tiny divisor may still overflow to
                // infinity.
                if (b == 0.0) return null
                a / b
            }
            else -> return null
        }
        output.addLast(r)
        return r
    }

    /** Walk [expr] and emit a postfix token stream. Handles unary minus by
     *  rewriting it to `0 - x` on the fly. Scientific notation
     *  (`1e3`, `2E-4`) is kept as a single token. */
    private fun tokenise(expr: String): List<String>? {
        val out = mutableListOf<String>()
        val pending = ArrayDeque<String>()
        var i = 0
        var lastWasOp = true
        while (i < expr.length) {
            val c = expr[i]
            when {
                c.isWhitespace() -> { i++ }
                c.isDigit() || c == '.' -> {
                    val sb = StringBuilder()
                    while (i < expr.length) {
                        val ch = expr[i]
                        val ok = ch.isDigit() || ch == '.' || ch == 'e' || ch == 'E'
                        // +/- only allowed if previous char was e/E (scientific).
                        val sign = (ch == '+' || ch == '-')
                        // A sign stays inside the number only right after e or E, so "1e-3" is one
                        // token while "1-3" splits into 1, -, 3.
                        if (!(ok || (sign && i > 0 && (expr[i - 1] == 'e' || expr[i - 1] == 'E')))) break
                        sb.append(ch); i++
                    }
                    out.add(sb.toString()); lastWasOp = false
                }
                c == '(' -> { pending.addLast("("); i++; lastWasOp = true }
                c == ')' -> {
                    while (pending.isNotEmpty() && pending.last() != "(") out.add(pending.removeLast().removePrefix("u"))
                    // A ")" with no matching "(" makes the whole expression invalid.
                    if (pending.isEmpty()) return null
                    pending.removeLast()
                    i++; lastWasOp = false
                }
                c == '+' || c == '-' || c == '*' || c == '/' -> {
                    // Unary minus / plus at start or after an op / `(`:
                    // convert to `0 - x` / `0 + x`.
                    val unary = lastWasOp && (c == '+' || c == '-')
                    if (unary) {
                        // Pushing 0 turns "-5" into "0 5 -". The unary op waits on the stack as
                        // "u-", above every binary op, so "2*-3" becomes "2 0 3 - *", which is -6.
                        out.add("0")
                    }
                    val opName = if (unary) "u$c" else c.toString()
                    // Equal precedence pops first, making operators left-associative: "8-3-2"
                    // yields "8 3 - 2 -", which is 3. A unary op pops nothing, so "--3" nests.
                    while (!unary && pending.isNotEmpty() && pending.last() != "(" &&
                        precedence(pending.last()) >= precedence(opName)
                    ) {
                        out.add(pending.removeLast().removePrefix("u"))
                    }
                    pending.addLast(opName); i++; lastWasOp = true
                }
                else -> return null
            }
        }
        while (pending.isNotEmpty()) {
            val top = pending.removeLast()
            // A "(" left on the stack means an unclosed paren, which is also invalid.
            if (top == "(") return null
            out.add(top.removePrefix("u"))
        }
        return out
    }
}

/*
 * Rewrites TeX in reply text as plain characters. Code fences are split off first. Display and
 * inline math spans are then found and passed to convert, which repeatedly unwraps innermost
 * braced constructs before mapping commands and scripts. Leftover braces are dropped at the end.
 */
package com.ixratix.jixunying.model

/**
 * 把回复里的 LaTeX 公式（$…$、$$…$$、\(…\)、\[…\]）换成能直接读的文字：分数写成 a/b，
 * 上下标尽量用上下标字符，常见符号和希腊字母换成对应字符。代码块里的不动。
 */
object MathText {
    /**
     * Keys are command names without the backslash, as captured by command. A name not found here
     * falls back to itself, so \foo becomes foo.
     */
    private val symbols = mapOf(
        "times" to "×", "cdot" to "·", "div" to "÷", "pm" to "±", "mp" to "∓",
        "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥", "ne" to "≠", "neq" to "≠",
        "approx" to "≈", "equiv" to "≡", "sim" to "∼", "infty" to "∞", "to" to "→", "rightarrow" to "→",
        "Rightarrow" to "⇒", "leftarrow" to "←", "Leftrightarrow" to "⇔", "sum" to "∑", "prod" to "∏",
        "int" to "∫", "partial" to "∂", "nabla" to "∇", "in" to "∈", "notin" to "∉", "subset" to "⊂",
        "cup" to "∪", "cap" to "∩", "forall" to "∀", "exists" to "∃", "ldots" to "…", "cdots" to "⋯",
        "dots" to "…", "circ" to "∘", "degree" to "°", "angle" to "∠", "perp" to "⊥", "parallel" to "∥",
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε", "varepsilon" to "ε",
        "zeta" to "ζ", "eta" to "η", "theta" to "θ", "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ",
        "pi" to "π", "rho" to "ρ", "sigma" to "σ", "tau" to "τ", "phi" to "φ", "varphi" to "φ", "chi" to "χ",
        "psi" to "ψ", "omega" to "ω", "Gamma" to "Γ", "Delta" to "Δ", "Theta" to "Θ", "Lambda" to "Λ",
        "Pi" to "Π", "Sigma" to "Σ", "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
        "%" to "%", "," to " ", ";" to " ", ":" to " ", "quad" to " ", "qquad" to "  ", "!" to "",
        "left" to "", "right" to "", "displaystyle" to "", "{" to "{", "}" to "}",
    )
    /**
     * The FROM and TO strings are parallel: the character at index i in FROM maps to index i in
     * TO. Only superscripts cover n and i.
     */
    private const val SUP_FROM = "0123456789+-=()ni"
    private const val SUP_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ"
    private const val SUB_FROM = "0123456789+-=()"
    private const val SUB_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎"

    /**
     * Matches $$…$$ or \[…\] lazily across newlines, with the body in group 1 or group 2.
     */
    private val display = Regex("""\$\$([\s\S]+?)\$\$|\\\[([\s\S]+?)\\]""")
    /**
     * A single $ opens a span only when followed by neither space nor $, and closes only when not
     * preceded by space or backslash. "costs $5 and $10" is therefore left alone.
     */
    private val inline = Regex("""\\\((.+?)\\\)|\$(?![\s$])([^$\n]+?)(?<![\s\\])\$""")
    /**
     * Only bodies without inner braces match, which is why convert loops.
     */
    private val wrap = Regex("""\\(?:text|mathrm|mathbf|mathit|operatorname|boxed)\s*\{([^{}]*)}""")
    private val frac = Regex("""\\[dt]?frac\s*\{([^{}]*)}\s*\{([^{}]*)}""")
    private val sqrt = Regex("""\\sqrt\s*\{([^{}]*)}""")
    private val script = Regex("""([\^_])(?:\{([^{}]*)}|(\S))""")
    private val command = Regex("""\\([A-Za-z]+|[%,;:!{}])""")

    /**
     * If the text has no math marker, it is returned unchanged without splitting. Display spans
     * are replaced before inline ones. In "a```b```c" the part "b" is left untouched.
     */
    fun plain(text: String): String {
        if ('$' !in text && "\\(" !in text && "\\[" !in text) return text
        // 按 ``` 切开，奇数段是代码块
        return text.split("```").mapIndexed { i, part ->
            if (i % 2 == 1) part
            else part.replace(display) { "\n" + convert(it.groupValues[1].ifEmpty { it.groupValues[2] }).trim() + "\n" }
                .replace(inline) { convert(it.groupValues[1].ifEmpty { it.groupValues[2] }) }
        }.joinToString("```")
    }

    /**
     * Adds parentheses only when they are needed: "a+b" becomes "(a+b)", while "12" and "x" stay
     * bare.
     */
    private fun group(s: String) = if (s.trim().length <= 1 || s.all { it.isLetterOrDigit() }) s.trim() else "(${s.trim()})"

    private fun convert(tex: String): String {
        var s = tex
        // Repeats until nothing changes, which resolves constructs from the inside out.
        // "\frac{\sqrt{x}}{2}" becomes "\frac{√x}{2}" on the first pass and "(√x)/2" on the
        // second.
        while (true) {
            val next = s.replace(wrap) { it.groupValues[1] }
                .replace(frac) { group(it.groupValues[1]) + "/" + group(it.groupValues[2]) }
                .replace(sqrt) { "√" + group(it.groupValues[1]) }
            if (next == s) break
            s = next
        }
        // Runs after the loop so that frac and sqrt are still intact while the loop looks for
        // them.
        s = s.replace(command) { m -> symbols[m.groupValues[1]] ?: m.groupValues[1] }
        // x^{2} becomes x² and x^{n+1} becomes xⁿ⁺¹. x_{ij} stays x_ij because i and j have no
        // subscript form.
        s = s.replace(script) { m ->
            val body = m.groupValues[2].ifEmpty { m.groupValues[3] }
            val (from, to) = if (m.groupValues[1] == "^") SUP_FROM to SUP_TO else SUB_FROM to SUB_TO
            if (body.all { it in from }) body.map { to[from.indexOf(it)] }.joinToString("")
            else m.groupValues[1] + group(body)
        }
        // Drops every remaining brace, including braces produced from \{ and \}.
        return s.replace("{", "").replace("}", "")
    }
}

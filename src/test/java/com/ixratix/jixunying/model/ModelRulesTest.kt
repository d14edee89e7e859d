/*
 * Checks model-side rules that need no engine: MathText turning LaTeX into plain Unicode text,
 * ModelPrice choosing a tier and billing cached tokens, AgentProfiles read lists, and Prices
 * lookups, overrides and descriptions.
 */
package com.ixratix.jixunying.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {
    @Test fun mathTextTurnsFormulasIntoPlainText() {
        assertEquals("面积 π r² 与 (a+b)/2", MathText.plain("面积 \$\\pi r^2\$ 与 \$\\frac{a+b}{2}\$"))
        assertEquals("x₁ ≤ √(y+1)", MathText.plain("\\(x_1 \\le \\sqrt{y+1}\\)"))
        assertEquals("a\nα × β\nb", MathText.plain("a\$\$\\alpha \\times \\beta\$\$b"))
        // 代码块里的不动，没有公式的原样返回
        assertEquals("```\n\$x^2\$\n```", MathText.plain("```\n\$x^2\$\n```"))
        assertEquals("价格 5 元", MathText.plain("价格 5 元"))
    }

    @Test fun priceCountsCachedTokensAtTheCachePriceAndPicksTheTier() {
        val p = ModelPrice(tiers = listOf(
            PriceTier(upTo = 32_000, input = 2.0, cached = 0.5, output = 8.0),
            PriceTier(upTo = 128_000, input = 4.0, output = 16.0),
        ))
        // 10,000 input tokens fall in the first tier; 1,000 of them are cached, so 9,000 × 2.0 +
        // 1,000 × 0.5 + 500 × 8.0 = 22,500 per million, which is 0.0225.
        assertEquals((9_000 * 2.0 + 1_000 * 0.5 + 500 * 8.0) / 1e6, p.cost(10_000, 1_000, 500), 1e-12)
        // 第二档没有缓存价：缓存的部分按输入价
        assertEquals((50_000 * 4.0 + 100 * 16.0) / 1e6, p.cost(50_000, 20_000, 100), 1e-12)
        // 超出所有档按最后一档
        assertEquals(4.0, p.tierFor(500_000)!!.input, 0.0)
        assertEquals(0.0, ModelPrice(isFree = true).cost(1_000, 0, 1_000), 0.0)
    }

    @Test fun aClearedReadingListReadsNothing() {
        // Saving empty strings for Claude's reads leaves an empty read list, not a fall back to
        // defaults; saving the default reads back restores a CodeSettings equal to a fresh one.
        val cleared = AgentProfiles.save(CodeSettings(), AgentProfiles.CLAUDE, "", "")
        assertEquals(emptyList<String>(), AgentProfiles.reads(cleared, AgentProfiles.CLAUDE))
        assertEquals(CodeSettings(), AgentProfiles.save(cleared, AgentProfiles.CLAUDE, AgentProfiles.default(AgentProfiles.CLAUDE)!!.reads, ""))
    }

    @Test fun localAddressesAreFreeAndOverridesWin() {
        assertEquals(true, Prices.of("qwen", "any", baseUrl = "http://127.0.0.1:11434/v1")!!.isFree)
        val mine = ModelPrice(perImage = 0.3)
        // The override is found for " Wan-Image ", so lookup ignores case and surrounding spaces
        // of the model name.
        assertEquals(mine, Prices.of("qwen", " Wan-Image ", mapOf(Prices.key("qwen", "wan-image") to mine)))
        assertNull(Prices.of("qwen", "wan-image"))
        assertEquals("0.3 元/张", Prices.describe(mine))
    }
}

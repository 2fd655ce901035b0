/*
 * Private Color helpers, where rgba maps alpha 0.5 to 127.
 */
package store.monych.moonship.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private fun c(hex: Long): Color = Color(hex)

private fun rgba(r: Int, g: Int, b: Int, a: Float): Color = Color(r, g, b, (a * 255).toInt())

/*
 * Defines six fixed colour palettes, a list of them and a Compose-observable current palette, with
 * lookup and selection by string key. Each palette is built once, from positional Palette
 * arguments, when the object is first touched. byKey resolves a key against ALL and falls back to
 * COSMOS. select uses that lookup, updates current, then hands the resolved key to a
 * caller-supplied save callback, so storage stays with the caller. current starts at COSMOS on
 * every launch; restoring a saved choice means calling select or byKey with the stored key.
 */
/**
 * Holds app-wide state: current is a singleton property, so every reader in the process sees the
 * same palette.
 */
object Themes {
    /**
     * The default palette: byKey returns it for any unmatched key, and current starts with it. The
     * first string is the key compared in byKey, and the second is a Russian display name. Its
     * three-stop gradient list and the colour after it are the same values LIGHT uses.
     */
    val COSMOS = Palette(
        "cosmos",
        "Космос",
        c(0xFF0A1020),
        listOf(
            Triple(rgba(183, 167, 224, 0.16f), 0.85f, 0.08f),
            Triple(rgba(126, 200, 192, 0.1f), 0.05f, 0.55f),
            Triple(rgba(60, 90, 170, 0.14f), 0.6f, 1.0f),
        ),
        true,
        c(0xFFEEF2FB),
        c(0xFF9FADC8),
        c(0xFF8E9CB8),
        c(0xFFC7D2E8),
        listOf(c(0x1AFFFFFF), c(0x0AFFFFFF)),
        c(0x2EBED7FF),
        listOf(c(0x33FFA03C), c(0x14FF8C28)),
        c(0xBFFFAA50),
        listOf(c(0xFF2C4270), c(0xFF182A4E), c(0xFF0F1C38)),
        c(0x52BED7FF),
        c(0xFFDCE6FA),
        listOf(
            0.0f to c(0xFFFFD48A),
            0.45f to c(0xFFFFA63D),
            1.0f to c(0xFFF27F14),
        ),
        c(0xFF2A1603),
        c(0xBFFFE6BE),
        c(0xFFFFAE4D),
        listOf(c(0xFF1A2A4C), c(0xFF101C36)),
        c(0x38BED7FF),
        c(0xFFB9C5DC),
        c(0xFF2F8CFF),
        c(0xFF4AA3FF),
        listOf(c(0xFF12305E), c(0xFF0A1C3C), c(0xFF050D20)),
        listOf(c(0xFF8FD0FF), c(0xFF5AA6F0)),
        c(0xFF2B5AA0),
        rgba(111, 184, 255, 0.6f),
        c(0xFA080E1E),
        c(0x24BED7FF),
        c(0xFF8E9CB8),
        false,
        c(0xFFFFC98A),
    )

    /**
     * The only palette whose Triple list is empty; every other palette passes two or three
     * entries. Along with LIGHT, it passes false as the first boolean argument, while the rest
     * pass true.
     */
    val OBSIDIAN = Palette(
        "obsidian",
        "Обсидиан",
        c(0xFF000000),
        emptyList(),
        false,
        c(0xFFF1F4F9),
        c(0xFF98A4B8),
        c(0xFF7F8A9E),
        c(0xFFC5CEDB),
        listOf(c(0xFF11141B), c(0xFF11141B)),
        rgba(150, 175, 205, 0.16f),
        listOf(rgba(122, 160, 200, 0.2f), rgba(122, 160, 200, 0.07f)),
        rgba(140, 178, 214, 0.75f),
        listOf(c(0xFF1C212B), c(0xFF12161E)),
        rgba(150, 175, 205, 0.28f),
        c(0xFFD5DEEA),
        listOf(
            0.0f to c(0xFFB9D3EC),
            0.5f to c(0xFF8FB4D9),
            1.0f to c(0xFF6B95BE),
        ),
        c(0xFF07121E),
        rgba(220, 235, 250, 0.7f),
        c(0xFF8FB4D9),
        listOf(c(0xFF0B0D12), c(0xFF0B0D12)),
        rgba(150, 175, 205, 0.18f),
        c(0xFF9AA6B8),
        c(0xFF6E9BC8),
        c(0xFF8FB4D9),
        listOf(c(0xFF1A2433), c(0xFF101722), c(0xFF070A0F)),
        listOf(c(0xFFCFE2F3), c(0xFF9CBEDD)),
        c(0xFF4C627C),
        rgba(160, 195, 225, 0.55f),
        rgba(0, 0, 0, 0.9f),
        rgba(150, 175, 205, 0.14f),
        c(0xFF7F8A9E),
        false,
        c(0xFFB9D3EC),
    )

    /**
     * Its Triple list has two entries and keeps the same float pairs as COSMOS's first two,
     * 0.85f/0.08f and 0.05f/0.55f, changing only the colours.
     */
    val EMERALD = Palette(
        "emerald",
        "Изумруд",
        c(0xFF061511),
        listOf(
            Triple(rgba(30, 170, 120, 0.14f), 0.85f, 0.08f),
            Triple(rgba(60, 200, 150, 0.08f), 0.05f, 0.55f),
        ),
        true,
        c(0xFFEAF7F1),
        c(0xFF9BBCAF),
        c(0xFF86A99B),
        c(0xFFC6E3D7),
        listOf(rgba(180, 255, 225, 0.09f), rgba(180, 255, 225, 0.03f)),
        rgba(120, 220, 180, 0.2f),
        listOf(rgba(52, 211, 153, 0.22f), rgba(16, 185, 129, 0.08f)),
        rgba(80, 220, 165, 0.75f),
        listOf(c(0xFF164636), c(0xFF0E2E24), c(0xFF09201A)),
        rgba(120, 220, 180, 0.32f),
        c(0xFFD8F3E7),
        listOf(
            0.0f to c(0xFF8FF0C8),
            0.5f to c(0xFF3DD6A0),
            1.0f to c(0xFF16A878),
        ),
        c(0xFF03231A),
        rgba(200, 255, 232, 0.7f),
        c(0xFF3DD6A0),
        listOf(c(0xFF0F2C23), c(0xFF0A1F19)),
        rgba(120, 220, 180, 0.2f),
        c(0xFFA9CABB),
        c(0xFF1FC98A),
        c(0xFF3FE0A4),
        listOf(c(0xFF0F4A38), c(0xFF0A3026), c(0xFF041410)),
        listOf(c(0xFFA6F5D4), c(0xFF4ED9A4)),
        c(0xFF2A7A60),
        rgba(110, 235, 185, 0.6f),
        rgba(6, 21, 17, 0.85f),
        rgba(120, 220, 180, 0.14f),
        c(0xFF86A99B),
        false,
        c(0xFF8FF0C8),
    )

    /**
     * Like COSMOS, it has three Triple entries, with the third at 0.6f/1.0f, but its gradient ends
     * on a cyan stop at 1.0f instead of repeating the orange family.
     */
    val AURORA = Palette(
        "aurora",
        "Аврора",
        c(0xFF0E0A21),
        listOf(
            Triple(rgba(150, 90, 230, 0.2f), 0.85f, 0.08f),
            Triple(rgba(60, 210, 200, 0.13f), 0.05f, 0.55f),
            Triple(rgba(110, 70, 200, 0.14f), 0.6f, 1.0f),
        ),
        true,
        c(0xFFF1EEFB),
        c(0xFFADA6CC),
        c(0xFF968FB8),
        c(0xFFD2CCEC),
        listOf(rgba(220, 210, 255, 0.1f), rgba(220, 210, 255, 0.035f)),
        rgba(180, 170, 240, 0.2f),
        listOf(rgba(150, 110, 255, 0.24f), rgba(70, 200, 210, 0.08f)),
        rgba(150, 200, 240, 0.75f),
        listOf(c(0xFF342A66), c(0xFF231C48), c(0xFF171233)),
        rgba(180, 170, 240, 0.32f),
        c(0xFFE4DFFA),
        listOf(
            0.0f to c(0xFFC9B6FF),
            0.45f to c(0xFF9B7CF5),
            1.0f to c(0xFF4FC8D6),
        ),
        c(0xFF120A2A),
        rgba(225, 215, 255, 0.7f),
        c(0xFFA98CF7),
        listOf(c(0xFF221A45), c(0xFF171233)),
        rgba(180, 170, 240, 0.2f),
        c(0xFFB9B2D8),
        c(0xFF8C6CF0),
        c(0xFF6FD6E0),
        listOf(c(0xFF2C2360), c(0xFF1B1640), c(0xFF0B0820)),
        listOf(c(0xFFCBBEFF), c(0xFF8E8CF0)),
        c(0xFF4E4690),
        rgba(140, 220, 230, 0.6f),
        rgba(14, 10, 33, 0.85f),
        rgba(180, 170, 240, 0.14f),
        c(0xFF968FB8),
        false,
        c(0xFFC9B6FF),
    )

    /**
     * Another two-entry Triple list with the same float positions as EMERALD.
     */
    val MARS = Palette(
        "mars",
        "Марс",
        c(0xFF170E0D),
        listOf(
            Triple(rgba(220, 110, 60, 0.16f), 0.85f, 0.08f),
            Triple(rgba(200, 90, 50, 0.09f), 0.05f, 0.55f),
        ),
        true,
        c(0xFFFBF0EA),
        c(0xFFC4A79C),
        c(0xFFAC8F85),
        c(0xFFE6CFC5),
        listOf(rgba(255, 220, 200, 0.09f), rgba(255, 220, 200, 0.03f)),
        rgba(240, 180, 150, 0.18f),
        listOf(rgba(240, 140, 70, 0.24f), rgba(210, 100, 50, 0.09f)),
        rgba(240, 150, 90, 0.75f),
        listOf(c(0xFF4A2C24), c(0xFF331E19), c(0xFF241512)),
        rgba(240, 180, 150, 0.3f),
        c(0xFFF6E3DA),
        listOf(
            0.0f to c(0xFFFFC58A),
            0.5f to c(0xFFF08A4B),
            1.0f to c(0xFFD35A32),
        ),
        c(0xFF2B1006),
        rgba(255, 225, 200, 0.7f),
        c(0xFFF08A4B),
        listOf(c(0xFF2E1B17), c(0xFF221310)),
        rgba(240, 180, 150, 0.18f),
        c(0xFFCBB0A5),
        c(0xFFE8763C),
        c(0xFFF29A5E),
        listOf(c(0xFF5A2E20), c(0xFF3A1E17), c(0xFF1A0E0B)),
        listOf(c(0xFFFFCBA6), c(0xFFEE9464)),
        c(0xFF8A4E3C),
        rgba(245, 160, 110, 0.6f),
        rgba(23, 14, 13, 0.86f),
        rgba(240, 180, 150, 0.14f),
        c(0xFFAC8F85),
        false,
        c(0xFFFFC58A),
    )

    /**
     * The only palette passing true as the last boolean argument; its second Triple uses 0.6f
     * where the others use 0.55f.
     */
    val LIGHT = Palette(
        "light",
        "Светлая",
        c(0xFFF2F5FA),
        listOf(
            Triple(rgba(120, 170, 255, 0.16f), 0.85f, 0.08f),
            Triple(rgba(255, 190, 120, 0.12f), 0.05f, 0.6f),
        ),
        false,
        c(0xFF14203A),
        c(0xFF54627E),
        c(0xFF66738E),
        c(0xFF3A4766),
        listOf(c(0xFFFFFFFF), c(0xFFFFFFFF)),
        rgba(30, 50, 90, 0.08f),
        listOf(c(0xFFFFF4E6), c(0xFFFFEBD6)),
        rgba(242, 140, 40, 0.75f),
        listOf(c(0xFFFFFFFF), c(0xFFF4F7FC)),
        rgba(30, 50, 90, 0.1f),
        c(0xFF2B3A5A),
        listOf(
            0.0f to c(0xFFFFD48A),
            0.45f to c(0xFFFFA63D),
            1.0f to c(0xFFF27F14),
        ),
        c(0xFF2A1603),
        rgba(255, 200, 140, 0.9f),
        c(0xFFF08A1E),
        listOf(c(0xFFE4E9F2), c(0xFFE4E9F2)),
        rgba(30, 50, 90, 0.08f),
        c(0xFF54627E),
        c(0xFF3F8CFF),
        c(0xFF4A9BFF),
        listOf(c(0xFFDCEBFF), c(0xFFC3DAFA), c(0xFFA9C8F2)),
        listOf(c(0xFF2F6FD0), c(0xFF3F83E0)),
        c(0xFF7FA6DC),
        rgba(70, 130, 215, 0.55f),
        rgba(255, 255, 255, 0.92f),
        rgba(30, 50, 90, 0.08f),
        c(0xFF66738E),
        true,
        c(0xFFD9700F),
    )

    /**
     * byKey searches this list in order and takes the first match, so the order settles which
     * palette wins on a duplicate key. The six keys are all distinct now. A palette left out of
     * this list can never be returned by byKey or select, even if it is defined above.
     */
    val ALL: List<Palette> = listOf(COSMOS, OBSIDIAN, EMERALD, AURORA, MARS, LIGHT)

    /**
     * Backed by Compose snapshot state, so composables that read it recompose when select or a
     * direct assignment changes it.
     */
    var current: Palette by mutableStateOf(COSMOS)

    // Unknown keys fall back to the default palette.
    fun byKey(key: String?): Palette = ALL.firstOrNull { it.key == key } ?: COSMOS

    /**
     * Example: select("sepia", save) finds no match, so it sets current to COSMOS and calls
     * save("cosmos"). The stored value is therefore always a key that exists in ALL, never the raw
     * input.
     */
    fun select(key: String, save: (String) -> Unit) {
        val p = byKey(key)
        // Assigned before save runs, so the palette has already changed if the callback throws.
        current = p
        // Passes p.key, not key, so the saved value matches the palette actually applied.
        save(p.key)
    }
}

package model

/** The page an ad request is made for; value is the page_type sent. */
enum class PageType(val value: String) {
    /**
     * Each value equals its constant's name and is the text sent as page_type, e.g. CATEGORY.
     */
    HOME("HOME"), SEARCH("SEARCH"), CATEGORY("CATEGORY"), PRODUCT("PRODUCT"), PURCHASE("PURCHASE")
}

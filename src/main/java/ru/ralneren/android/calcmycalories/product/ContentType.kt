/*
 * Lists the nutrient kinds a product can carry. Each constant overrides both abstract properties
 * in its own body, giving a Russian display name and a ContentUnit, so that the glycemic index is
 * shown in GI units and the other nutrients in grams.
 */
package ru.ralneren.android.calcmycalories.product

@Suppress("EnumEntryName")
enum class ContentType(tName: String) {
    Proteins("Proteins") {
        override var localizedName: String = "Белки"
        override var unit: ContentUnit = ContentUnit.G
    },
    FatTotal("Fat Total") {
        override var localizedName: String = "Жиры"
        override var unit: ContentUnit = ContentUnit.G
    },
    Carbohydrates("Carbohydrates") {
        override var localizedName: String = "Углеводы"
        override var unit: ContentUnit = ContentUnit.G
    },
    GlycemicIndex("GlycemicIndex") {
        override var localizedName: String = "Гликемический Индекс"
        override var unit: ContentUnit = ContentUnit.GI
    };

    /**
     * Declared abstract so that each constant must supply its own value; because these are var on
     * single enum instances, a reassignment is seen by every user of that constant.
     */
    abstract var localizedName: String
    abstract var unit: ContentUnit
}

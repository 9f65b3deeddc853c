/*
 * Lists the units that nutrient amounts can be measured in, and each constant overrides
 * localizedName in its own body with a short Russian label.
 */
package ru.ralneren.android.calcmycalories.product

enum class ContentUnit(uName: String) {
    GI("") {
        override var localizedName: String = ""
    },
    G("g") {
        override var localizedName: String = "г"
    },
    ML("mL") {
        override var localizedName: String = "мл"
    },
    MG("mg") {
        override var localizedName: String = "мг"
    },
    MCG("mcg") {
        override var localizedName: String = "мкг"
    },
    CAL("\u0421al") {
        override var localizedName: String = "ккал"
    };

    /**
     * GI is the unit that ContentType.GlycemicIndex refers to; the other content types use G.
     */
    abstract var localizedName: String
}

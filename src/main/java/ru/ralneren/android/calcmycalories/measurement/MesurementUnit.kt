/*
 * Lists the units a measurement can be recorded in, and each constant carries a Russian display
 * label through its own localizedName override.
 */
package ru.ralneren.android.calcmycalories.measurement

enum class MesurementUnit(uName: String) {
    KG("kg") {
        override var localizedName: String = "кг"
    },
    LBS("lbs") {
        override var localizedName: String = "фунт"
    },
    CM("cm") {
        override var localizedName: String = "см"
    },
    IN("in") {
        override var localizedName: String = "дюйм"
    },
    MMHG("mmHg") {
        override var localizedName: String = "мм рт.ст."
    },
    MMOL("mmol/L") {
        override var localizedName: String = "ммоль/л"
    },
    MGDL("mg/dl") {
        override var localizedName: String = "мг/дл"
    },
    CAL("Cal") {
        override var localizedName: String = "ккал"
    };

    /**
     * Because this property is abstract, every constant must supply its own label. Because it is a
     * var, a label can be reassigned at runtime, and that changes it everywhere the constant is
     * used.
     */
    abstract var localizedName: String
}

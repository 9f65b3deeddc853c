/*
 * Defines the fixed set of measurement kinds, each carrying an English name, a Russian display
 * name, a unit, an input hint and an icon drawable. The units for weight, glucose and the three
 * body sizes depend on the top-level flag mesurementInMetricUnits. That flag is read only when
 * each constant is first initialized. Each hint is then built from the constant's localized name
 * and the localized name of that unit, so hints follow whatever unit was picked at that moment.
 */
package ru.ralneren.android.calcmycalories.measurement

import ru.ralneren.android.calcmycalories.R

/**
 * Every constant overrides all five abstract properties in its own body, so any new constant must
 * supply each of them.
 */
enum class MeasurementType(index: Int) {
    WEIGHT(0) {
        override var measurementName = "Weight"
        override var localizedName = "Вес"
        // Chosen once, when the enum class initializes: with the flag at its default true this is
        // KG, otherwise LBS; changing the flag afterwards leaves this value unchanged.
        override var unit = if (mesurementInMetricUnits) MesurementUnit.KG else MesurementUnit.LBS
        // Initialized after localizedName and unit in declaration order, so it reads their values;
        // in metric units this yields the weight label followed by KG's localized name in
        // parentheses.
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_weight
    },
    GLUCOSE(1) {
        override var measurementName = "Glucose"
        override var localizedName = "Сахар в крови"
        override var unit = if (mesurementInMetricUnits) MesurementUnit.MMOL else MesurementUnit.MGDL
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_sugar
    },
    CHESTSIZE(2) {
        override var measurementName = "Chest Size"
        override var localizedName = "Окружность груди"
        override var unit = if (mesurementInMetricUnits) MesurementUnit.CM else MesurementUnit.IN
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_chest
    },
    WAISTSIZE(3) {
        override var measurementName = "Waist Size"
        override var localizedName = "Окружность талии"
        override var unit = if (mesurementInMetricUnits) MesurementUnit.CM else MesurementUnit.IN
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_waist
    },
    HIPSSIZE(4) {
        override var measurementName = "Hips Size"
        override var localizedName = "Окружность бёдер"
        override var unit = if (mesurementInMetricUnits) MesurementUnit.CM else MesurementUnit.IN
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_hips
    },
    BLOODPRESSURE(5) {
        override var measurementName = "Blood Pressure"
        override var localizedName = "Давление крови"
        // Pressure uses MMHG in both unit systems, so the flag is not read here.
        override var unit = MesurementUnit.MMHG
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_pressure
    },
    NOTE(6) {
        override var measurementName = "Note"
        override var localizedName = "Примечание"
        override var unit = MesurementUnit.KG
        // The hint is the bare localized name, so the KG unit set above never appears in it.
        override var hint = localizedName
        override var icon = R.drawable.ic_mesure_notes
    },
    MAXCALORIES(7) {
        override var measurementName = "Maximum Calories per day"
        override var localizedName = "Максимум калорий в день"
        override var unit = MesurementUnit.CAL
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_menu_eating
    },
    BLOODPRESSURE_DIASTOLIC(8) {
        override var measurementName = "Blood Pressure Diastolic"
        override var localizedName = "Нижнее давление"
        override var unit = MesurementUnit.MMHG
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_diastolic
    },
    BLOODPRESSURE_SYSTOLIC(9) {
        override var measurementName = "Blood Pressure Systolic"
        override var localizedName = "Верхнее давление"
        override var unit = MesurementUnit.MMHG
        override var hint = "$localizedName (${unit.localizedName})"
        override var icon = R.drawable.ic_mesure_systolic
    },
    ;

    /**
     * These are var on singleton constants, so a reassignment anywhere is seen by every user of
     * that constant.
     */
    abstract var measurementName: String
    abstract var localizedName: String
    abstract var unit: MesurementUnit
    abstract var hint: String
    abstract var icon: Int
}

/**
 * Top-level, mutable and true by default; it only takes effect if set before MeasurementType is
 * first accessed, because the constants read it just once.
 */
var mesurementInMetricUnits = true

package app.drawer

/** The herd screens' base under the name the Kotlin screens use. */
typealias AppScreen = HerdrActivity

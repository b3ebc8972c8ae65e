package screens

/** The herd screens' base and view kit under the names the delegate screen uses. */
typealias AppScreen = app.drawer.HerdrActivity
typealias ViewFactory = app.drawer.ViewFactory

package actions

/** The pages of the settings screen, each with its title. */
enum class Screen(val title: String) {
    INDEX("Settings"),
    DISPLAY("Display & controls"),
    SOUNDS("Sound"),
    POWER("Connectivity & power"),
    CONNECTION("Hermes"),
    SPEECH("Speech services"),
    SYSTEM("System")
}

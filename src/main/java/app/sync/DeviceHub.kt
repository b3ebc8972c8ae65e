package app.sync

/** The workspace host link under the name the run and chat jobs use. */
typealias DeviceHub = WorkspaceSync

package model

/** Delivery of a delegated task: the receipt status (PENDING, ACCEPTED, REJECTED, UNKNOWN). */
typealias DeliveryStatus = app.terminal.ReceiptStatus

package store.monych.moonship.ui

/** Класс ширины для адаптивного layout. */
enum class WidthClass { Phone, Medium, Wide }

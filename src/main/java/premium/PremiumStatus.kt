package premium

/** Whether the user owns the premium purchase. */
enum class PremiumStatus { PREMIUM, NOT_PREMIUM }

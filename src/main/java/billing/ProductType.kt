package billing

/** The kinds of offer BillingManager.fetchOffer builds. */
enum class ProductType { FEATURE_PREVIEW }

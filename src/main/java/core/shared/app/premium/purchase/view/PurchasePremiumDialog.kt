package core.shared.app.premium.purchase.view

/** The premium purchase dialog, as the event screen names it. */
typealias PurchasePremiumDialog = premium.view.PremiumFragment

package app.help

import cbac.CbacFormFragment

/**
 * Screen 3, ASHA form 2: the CBAC form (screen 57's) for the member just saved in ASHA form 1
 * (screen 2), which hands it the member's cphm_id.
 */
class AshaFormTwoFragment : CbacFormFragment()

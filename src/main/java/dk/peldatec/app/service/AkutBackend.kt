package dk.peldatec.app.service

private const val SP_KEY_CATEGORIES = "akut_categories"
private const val SP_KEY_LANGUAGE = "akut_language"
private const val SP_KEY_TIMESTAMP = "akut_timestamp"
private const val PDF_DIR = "akut_pdf"

const val SCALE_INTERVALS = 48

const val PDF_INFANT = "nyfoedt.pdf"
const val PDF_REVIVE_INFANT = "genoplivning_nyfoedt.pdf"
const val PDF_REVIVE_CHILD = "genoplivning_boern.pdf"
const val PDF_TERMS = "terms_android.pdf"
/**
 * Format patterns: PDF_WEIGHT with 10 gives "10_kg.pdf". PDF_YEARS takes two numbers, so 3 and 14
 * give "3_aar_14_kg.pdf".
 */
const val PDF_WEIGHT = "%d_kg.pdf"
const val PDF_MONTHS = "%d_mdr.pdf"
const val PDF_YEARS = "%d_aar_%d_kg.pdf"

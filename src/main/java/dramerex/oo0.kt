package dramerex

/**
 * Provider output is cast to a1 before wrapping; any other type throws ClassCastException.
 */
class oo0(@JvmField val provider: cm2) : am0 {

    override fun get(): Any {
        return p10(provider.get() as a1)
    }
}

package it.ncloud.b2b.core

object PackQuantity {
    /** Scatto effettivo: packing se presente, altrimenti 1 (mai 0/negativo). */
    fun step(packCount: Int): Int = maxOf(1, packCount)

    /** Prossima quantità (+), sempre multiplo dello scatto. */
    fun next(from: Int, packCount: Int): Int {
        val s = step(packCount)
        val base = maxOf(0, from)
        // Always moves past from: with pack 4, from 6 gives 8 and from 8 gives 12.
        return ((base / s) + 1) * s
    }

    /** Quantità precedente (−), sempre multiplo dello scatto (clamp a 0). */
    fun previous(from: Int, packCount: Int): Int {
        val s = step(packCount)
        val base = maxOf(0, from)
        if (base <= 0) return 0
        // With pack 4, from 6 and from 8 both give 4.
        val ceilMult = ((base + s - 1) / s) * s
        return maxOf(0, ceilMult - s)
    }

    /** true se la quantità è un'unità esatta (multiplo dello scatto), o lo scatto è 1. */
    fun isWholePack(quantity: Int, packCount: Int): Boolean {
        val s = step(packCount)
        return s == 1 || quantity % s == 0
    }

    /** Porta una quantità scritta a mano al multiplo dello scatto più vicino.
     *  0 resta 0. Tie verso l'alto; floor 1 scatto (mai 0). */
    fun rounded(quantity: Int, packCount: Int): Int {
        val s = step(packCount)
        if (quantity <= 0) return 0
        val down = (quantity / s) * s
        val up = down + s
        // With pack 4, 5 gives 4 and 6 gives 8; 1 gives 4, not 0.
        return if ((quantity - down) * 2 < s) maxOf(down, s) else up
    }
}

package weight

import okhttp3.httpdns.IpInfo
import kotlin.math.pow
import kotlin.random.Random

/**
 * Weighted shuffle: each IP draws a random key, raised to 1/score where the score is its weight
 * shifted so the lowest weight scores 1; sorting by key puts higher weights first more often.
 */
object WeightedRandom {

    fun sort(list: MutableList<IpInfo>, weightOf: (String) -> Int) {
        if (list.size < 2) return
        val weights = list.map { weightOf(it.inetAddress?.hostAddress ?: it.ip) }
        val min = weights.minOrNull() ?: 0
        // Weights 10 and 12 score 1 and 3; the heavier IP then comes first with chance 3/4.
        val keyed = list.mapIndexed { i, ip -> ip to Random.nextDouble().pow(1.0 / (weights[i] - min + 1)) }
        list.clear()
        keyed.sortedByDescending { it.second }.mapTo(list) { it.first }
    }
}

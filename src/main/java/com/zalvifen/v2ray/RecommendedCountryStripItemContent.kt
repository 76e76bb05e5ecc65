/*
 * Renders one recommended-country card for a lazy list index, marking it selected when the country
 * matches the selected node.
 */
package com.zalvifen.v2ray

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalvifen.v2ray.api.VpnNodeConfig

internal class RecommendedCountryStripItemContent(
    private val items: List<Any?>,
    private val selectedNode: VpnNodeConfig?,
    private val language: AppLanguage,
    private val onSelect: (Int) -> Unit,
    private val onEmptyClick: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a RecommendedCountry.
        val country = items[index] as RecommendedCountry
        val isSelected = country.matches(selectedNode)
        // Kept across recompositions until the country or either callback changes. onSelect
        // returns Unit, so onEmptyClick runs only when nodeId is null.
        val onClick = remember(country, onSelect, onEmptyClick) {
            {
                country.nodeId?.let(onSelect) ?: onEmptyClick()
            }
        }

        RecommendedCountryCard(
            country = country,
            selected = isSelected,
            language = language,
            onClick = onClick,
        )
    }
}

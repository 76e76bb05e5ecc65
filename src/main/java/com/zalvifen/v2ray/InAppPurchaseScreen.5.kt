package com.zalvifen.v2ray

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvifen.v2ray.api.RmbPaymentPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Currently selected AlphaPay type of the RMB payment card.
private fun rmbPaymentCardSelectedType(state: MutableState<AlphaPayType>): AlphaPayType = state.value

/**
 * Writes the new type into the shared state, so every reader of it sees the change.
 */
private fun rmbPaymentCardTypeSelect(type: AlphaPayType, state: MutableState<AlphaPayType>) {
   setRmbPaymentCardSelectedType(state, type)
 }

// Marks the card as loading and starts the payment in the given scope.
private fun rmbPaymentCardLaunch(setLoading: (Boolean) -> Unit, scope: CoroutineScope, plan: RmbPaymentPlan, paymentCallback: (Any?) -> Unit, language: AppLanguage, resultCallback: (Any?, Any?, Any?, Any?) -> Unit, errorCallback: (Any?) -> Unit, state: MutableState<AlphaPayType>) {
   // Loading is set before the coroutine starts so it shows at once; nothing here clears it again.
   setLoading(true)
   // The payment runs in the caller's scope, so cancelling that scope stops it.
   scope.launch {
      startRmbPayment(plan, paymentCallback, language, resultCallback, errorCallback, state)
   }
 }

@Composable
private fun RmbPlanRow(plan: RmbPaymentPlan, baselineMonthlyPrice: Double?, selected: Boolean, language: AppLanguage, onSelect: () -> Unit) {
   // Selected rows are drawn solid white, the others faintly.
   val containerColor = if (selected) Color.White else Color.White.copy(alpha = 0.14f)
   // The whole full-width row takes the click, not only its content.
   Surface(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
      shape = RoundedCornerShape(16.dp),
      color = containerColor
   ) {
      RmbPlanRowContent(selected, language, plan, baselineMonthlyPrice)
   }
 }

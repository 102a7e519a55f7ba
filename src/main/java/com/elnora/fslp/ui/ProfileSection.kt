/*
 * Renders an editable form for a party's legal name, ID number and payout account, seeded from the
 * given PartyProfile, and saves it through Store.api.saveProfile using Store.bearer() for
 * authorisation. The field values are local Compose state that is reset whenever a different
 * profile object arrives. Pressing the button launches a coroutine that sends the trimmed values,
 * shows any failure inline through ErrorBox, and calls onSaved only when the response carries no
 * error.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.PartyProfile
import com.elnora.fslp.data.PartyProfileBody
import com.elnora.fslp.data.Store
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ProfileSection(p: PartyProfile?, onSaved: () -> Unit) {
    // Keyed on p, so a new profile instance discards unsaved edits and reseeds the fields; a null
    // profile starts every field empty.
    var legal by remember(p) { mutableStateOf(p?.legal_name ?: "") }
    var id by remember(p) { mutableStateOf(p?.id_no ?: "") }
    var bankName by remember(p) { mutableStateOf(p?.bank_name ?: "") }
    var account by remember(p) { mutableStateOf(p?.bank_account ?: "") }
    var acctName by remember(p) { mutableStateOf(p?.account_name ?: "") }
    // err and busy are not keyed on p, so a message or in-flight save survives a profile reload.
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A null profile or a null or false complete flag counts as incomplete, which switches the
    // hint to error colour and changes the button label.
    val complete = p?.complete == true
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("实名与收款账户", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                if (complete) "资料已齐。挂牌、出意向、签约使用下列实名与收款账户；对向方只看脱敏证件与卡号尾号。"
                else "没有真实姓名和收款账户，权证核验对不上人，意向金也无法结算。请先填写。",
                color = if (complete) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error, fontSize = 12.sp,
            )
            OutlinedTextField(
                value = legal, onValueChange = { legal = it.take(20) },
                label = { Text("真实姓名（与证件一致）") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Keeps only letters and digits, caps at 18 characters, then uppercases with
            // Locale.ROOT so the result does not depend on device locale; typing "1101-01x" stores
            // "110101X".
            OutlinedTextField(
                value = id,
                onValueChange = { id = it.filter { c -> c.isLetterOrDigit() }.take(18).uppercase(Locale.ROOT) },
                label = { Text("身份证号") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = bankName, onValueChange = { bankName = it.take(32) },
                label = { Text("开户行（如 工商银行 / 支付宝 / 微信）") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Strips every non-digit and caps at 19, so pasting "6222 0200 1234" stores
            // "622202001234".
            OutlinedTextField(
                value = account,
                onValueChange = { account = it.filter { c -> c.isDigit() }.take(19) },
                label = { Text("收款卡号 / 账号") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = acctName, onValueChange = { acctName = it.take(20) },
                label = { Text("户名（默认同真实姓名）") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            err?.let { ErrorBox(it) }
            // Enabled only when no save is running and the minimum lengths hold: name and bank at
            // least 2, ID at least 6, account at least 10. These lengths are checked on untrimmed
            // text, so trailing spaces in the name or bank field count toward the minimum.
            Button(
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        try {
                            // A blank account name falls back to the trimmed legal name before
                            // sending.
                            val r = Store.api.saveProfile(
                                Store.bearer(),
                                PartyProfileBody(
                                    legal_name = legal.trim(), id_no = id.trim(),
                                    bank_name = bankName.trim(), bank_account = account.trim(),
                                    account_name = acctName.trim().ifEmpty { legal.trim() },
                                ),
                            )
                            // When the response reports an error, its hint is shown in preference
                            // to the raw error; thrown exceptions show their message or a fixed
                            // fallback, and finally clears busy on every path so the button
                            // re-enables.
                            if (r.error != null) err = r.hint ?: r.error
                            else onSaved()
                        } catch (e: Exception) { err = e.message ?: "保存失败" } finally { busy = false }
                    }
                },
                enabled = !busy && legal.length >= 2 && id.length >= 6 && bankName.length >= 2 && account.length >= 10,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "保存中…" else if (complete) "更新交易档案" else "保存交易档案") }
        }
    }
}

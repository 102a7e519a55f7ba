/*
 * Composable pickers for choosing a filter value from a menu. PickChip shows a filter chip that
 * opens a menu with a blank entry followed by value/text pairs, reporting the chosen machine value
 * through onPick. DistrictChip adapts a plain list of district names to PickChip. DistrictDropdown
 * shows the same kind of choice as a read-only outlined field with an exposed menu. The caller
 * owns the selected value; each composable keeps only its own open/closed state.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/** 下拉选择（选项以「值 → 展示文本」映射；value 为机器码）。 */
@Composable
internal fun PickChip(
    label: String,
    selected: Boolean,
    options: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    blankText: String = "不限",
) {
    // Open state is remembered per call site and resets when the composable leaves composition.
    var open by remember { mutableStateOf(false) }
    Box {
        // Tapping the chip only opens the menu; the selected look comes entirely from the caller.
        FilterChip(selected, { open = true }, { Text("$label ▾", fontSize = 12.sp) })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The blank entry is always first and reports an empty string, meaning no filter.
            DropdownMenuItem({ Text(blankText) }, { onPick(""); open = false })
            options.forEach { (v, text) ->
                DropdownMenuItem({ Text(text) }, { onPick(v); open = false })
            }
        }
    }
}

/** 经营区域：筛选用「全城/区域」文本字段，value 为汉字（空=全城） */
@Composable
internal fun DistrictChip(
    value: String,
    onPick: (String) -> Unit,
    options: List<String>,
) {
    // Each name serves as both value and label; e.g. value "" gives an unselected chip reading 区域.
    PickChip(
        label = if (value.isBlank()) "区域" else value,
        selected = value.isNotBlank(),
        options = options.map { it to it },
        onPick = onPick,
        blankText = "全城",
    )
}

/**
 * 经营区域：Material3 **ExposedDropdownMenuBox**（可折叠下拉）。
 * [value] 为汉字（空=全城；[allCity]=false 时空值不显示「全城」）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DistrictDropdown(
    value: String,
    onPick: (String) -> Unit,
    options: List<String>,
    label: String = "区域",
    allCity: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val expanded = remember { mutableStateOf(false) }
    // An empty value with allCity false leaves the field empty instead of showing 全城.
    val shown = value.ifBlank { if (allCity) "全城" else "" }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = modifier,
    ) {
        // The field is read-only with a no-op change handler, so only menu picks change the value.
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            modifier = Modifier.menuAnchor(),
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // 全城 is offered only when allCity is true, matching the text chosen for an empty
            // value.
            if (allCity) {
                DropdownMenuItem(
                    text = { Text("全城") },
                    onClick = { onPick(""); expanded.value = false },
                )
            }
            // Each pick passes the district name itself and collapses the menu.
            options.forEach { d ->
                DropdownMenuItem(
                    text = { Text(d) },
                    onClick = { onPick(d); expanded.value = false },
                )
            }
        }
    }
}

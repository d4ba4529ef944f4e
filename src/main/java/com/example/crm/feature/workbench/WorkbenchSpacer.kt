/*
 * Gives workbench lazy-list items a fixed 8 dp vertical gap, and can only be called inside a lazy
 * list item.
 */
package com.example.crm.feature.workbench

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.WorkbenchSpacer() = Spacer(Modifier.height(8.dp))

/*
 * Common base of the app's ViewModels, so they share one lifecycle type with viewModelScope.
 */
package com.example.crm.core.ui

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel()

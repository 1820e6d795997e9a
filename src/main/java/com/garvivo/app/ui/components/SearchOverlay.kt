/*
 * Full-screen search screen driven entirely by the VideoViewModel state flows for the typed query
 * and live suggestions. The view model holds the query; the text field only reports edits back, so
 * every row, button and keyboard action writes through the same view model calls. Below the
 * header, a lazy list stacks up to three sections: live suggestions while text is present, recent
 * searches whenever any exist, and a fixed list of ideas while the query is blank.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.ui.theme.YtBlack
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlinx.coroutines.launch

@Composable
fun SearchOverlay(
    viewModel: VideoViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Used only by the back button, so the close sequence runs in a coroutine tied to this
    // overlay's composition.
    val scope = rememberCoroutineScope()
    val suggestions by viewModel.searchSuggestions.collectAsState()
    // The text field's single source of truth: a keystroke is shown only after
    // onSearchQueryChanged updates this flow and recomposition reads the new value.
    val queryInput by viewModel.searchQueryInput.collectAsState()

    Column(modifier = modifier.fillMaxSize().background(YtBlack).statusBarsPadding()) {
        // Header
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The view model is told the search is closed before the caller's onClose runs, in
            // that order within one coroutine.
            IconButton(onClick = { scope.launch { viewModel.setSearchOpen(false); onClose() } }) {
                Icon(Icons.Default.ArrowBack, "Cerrar", tint = Color.White) }
            // Controlled field: the clear icon appears for any non-empty text, while sections
            // below test blankness, so input of only spaces shows the clear icon and the suggested
            // ideas together.
            TextField(queryInput, { viewModel.onSearchQueryChanged(it) }, Modifier.weight(1f),
                placeholder = { Text("Buscar videos y playlists", color = Color.White.copy(.5f), fontSize = 15.sp) },
                singleLine = true, shape = RoundedCornerShape(4.dp),
                colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = YtRed, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
                trailingIcon = { if (queryInput.isNotEmpty()) IconButton(onClick = { viewModel.clearSearch() }) { Icon(Icons.Default.Clear, "Clear", tint = Color.White.copy(.6f)) } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.submitSearch(queryInput) }))
            // Same action as the keyboard's search key; both pass the current queryInput as-is,
            // with no blank check here.
            IconButton(onClick = { viewModel.submitSearch(queryInput) }) {
                Icon(Icons.Default.Search, "Buscar", tint = Color.White) }
        }

        // Sections are independent, so several can show at once; with text typed, both live
        // suggestions and recent searches appear.
        LazyColumn {
            // Sugerencias cuando hay texto
            if (queryInput.isNotBlank() && suggestions.isNotEmpty()) {
                item {
                    Text("Sugerencias", Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = YtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Tapping a row submits it, while the second callback only copies it into the
                // query, which in turn refreshes suggestions through the view model.
                items(suggestions) { s ->
                    SuggestionRow(s, false,
                        { viewModel.submitSearch(s) },
                        { viewModel.onSearchQueryChanged(s) })
                }
            }

            // Búsquedas recientes
            if (viewModel.recentSearches.isNotEmpty()) {
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Búsquedas recientes", color = YtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The clear-all link needs more than three entries: with three recents it
                        // is hidden, with four it shows.
                        if (viewModel.recentSearches.size > 3)
                            Text("Borrar todo", Modifier.clickable { viewModel.clearRecentSearches() },
                                color = Color(0xFF3EA6FF), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
                // Recent rows pass true and a third callback that removes just that entry from the
                // history.
                items(viewModel.recentSearches) { s ->
                    SuggestionRow(s, true,
                        { viewModel.submitSearch(s) },
                        { viewModel.onSearchQueryChanged(s) },
                        { viewModel.removeRecentSearch(s) })
                }
            }

            // Búsquedas sugeridas cuando no hay texto
            if (queryInput.isBlank()) {
                // All suggested ideas compose inside one lazy item, so they render as a single
                // block rather than lazily row by row.
                item {
                    Text("Búsquedas sugeridas", Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        color = YtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Fixed ideas list, rebuilt on each recomposition; tapping or copying an idea
                    // behaves like a live suggestion.
                    listOf(
                        "Partidos de fútbol resumen", "MrBeast en español", "Recetas colombianas fáciles",
                        "Documentales universo HD", "Tutoriales de programación",
                        "Comedia stand up en español", "Trailers de películas 2026"
                    ).forEach { idea ->
                        SuggestionRow(idea, false,
                            { viewModel.submitSearch(idea) },
                            { viewModel.onSearchQueryChanged(idea) })
                    }
                }
            }
        }
    }
}

/*
 * Renders a full-screen search screen that reads its query, suggestions, history, results and
 * loading flags from VideoViewModel and sends every edit, submission and deletion back to it. The
 * top bar is always shown: a back button, the text field with its clear button, and a search
 * button. The area below shows exactly one of three states: a spinner while a search runs, the
 * results once a search has been submitted, or suggestions and history before that. A duration
 * filter is kept as local state and narrows the loaded results without involving the view model.
 * Each suggestion and history entry is drawn as a SuggestionRow; with neither, a fixed list of
 * ideas (EmptySearchHint) is shown.
 */
package com.garvivo.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtBlack
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.util.tvFocusable
import com.garvivo.app.ui.viewmodel.VideoViewModel

/**
 * The view model owns all search state except the duration filter. downloadedIds is checked
 * against each result's id to mark it as downloaded, and onMoreClick is passed through unchanged
 * to every result item.
 */
@Composable
fun SearchOverlay(
    viewModel: VideoViewModel,
    downloadedIds: Set<String>,
    onMoreClick: (VideoItem) -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {}
) {
    // collectAsState makes each of these flows drive recomposition, so the screen always reflects
    // the view model's latest emission.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val searchSuggestions by viewModel.searchSuggestions.collectAsState()
    val recentSearches by viewModel.recentSearches.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val hasSubmittedSearch by viewModel.hasSubmittedSearch.collectAsState()

    var selectedDurationFilter by remember { mutableStateOf("Todo") }

    // A single remembered instance is attached to the text field and reused by the startup effect
    // and the field container's click handler.
    val requester = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the overlay enters composition. It reads
    // hasSubmittedSearch at that moment, so focus goes to the field only when no search has been
    // submitted yet. requestFocus throws if the requester is not yet attached to a node, and
    // runCatching discards that failure.
    LaunchedEffect(Unit) {
        if (!hasSubmittedSearch) {
            runCatching { requester.requestFocus() }
        }
    }

    // El botón "Atrás" del sistema cierra el buscador.
    BackHandler { viewModel.closeSearch(); onClose() }

    val filteredResults = remember(searchResults, selectedDurationFilter) {
        when (selectedDurationFilter) {
            "Cortos (<4 min)" -> searchResults.filter { it.durationSeconds in 1..240 }
            "Medianos (4-20 min)" -> searchResults.filter { it.durationSeconds in 241..20 * 60 }
            "Largos (>20 min)" -> searchResults.filter { it.durationSeconds > 20 * 60 }
            else -> searchResults
        }
    }

    // The inset paddings keep the top bar and the lists clear of the status and navigation bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(YtBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Barra superior de búsqueda: atrás + campo + buscar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Performs the same closeSearch action as the system back button, so it works as a
            // focusable target for remote-control navigation.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .tvFocusable(
                        Color.White,
                        focusedScale = 1.12f,
                        cornerRadius = 20.dp,
                        onClick = { viewModel.closeSearch(); onClose() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Atrás",
                    tint = YtTextPrimary
                )
            }

            // The whole pill is focusable for remote navigation, and clicking it moves focus into
            // the inner text field through the shared requester.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .tvFocusable(
                        Color.White,
                        focusedScale = 1.01f,
                        cornerRadius = 22.dp,
                        onClick = { runCatching { requester.requestFocus() } }
                    )
                    .clip(RoundedCornerShape(22.dp))
                    .background(YtChipSurface)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is fully controlled. Its text is always searchQuery, so a keystroke
                // becomes visible only after onSearchQueryChanged updates the flow. The keyboard's
                // Search action submits the current query.
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { viewModel.onSearchQueryChanged(it) },
                    modifier = Modifier.weight(1f).then(Modifier.focusRequester(requester)),
                    textStyle = TextStyle(color = YtTextPrimary, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.submitSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(YtRed),
                    decorationBox = { inner ->
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn first so the inner field sits above it, and
                            // it appears only while the query is empty.
                            if (searchQuery.isEmpty()) {
                                Text("Buscar en YouTube...", color = YtTextSecondary, fontSize = 15.sp)
                            }
                            inner()
                        }
                    }
                )
                // Shown only while there is text. Setting the query to an empty string hides this
                // button again and brings back the placeholder.
                if (searchQuery.isNotEmpty()) {
                    // Limpiar el texto del buscador (sin pedir confirmación).
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .tvFocusable(
                                Color.White,
                                focusedScale = 1.15f,
                                cornerRadius = 14.dp,
                                onClick = { viewModel.onSearchQueryChanged("") }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Limpiar",
                            modifier = Modifier.size(18.dp),
                            tint = YtTextPrimary
                        )
                    }
                }
            }

            // Calls submitSearch without an argument, unlike the suggestion rows, which pass their
            // own term.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .tvFocusable(
                        Color.White,
                        focusedScale = 1.12f,
                        cornerRadius = 20.dp,
                        onClick = { viewModel.submitSearch() }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Buscar",
                    tint = YtTextPrimary
                )
            }
        }

        HorizontalDivider(color = YtDivider)

        // Order matters. isSearching is checked first, so the spinner replaces the results even
        // when hasSubmittedSearch is already true. The else branch covers everything before the
        // first submission.
        when {
            isSearching -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = YtRed)
            }

            hasSubmittedSearch -> {
                // Chips de filtro fijos arriba: siempre visibles,
                // la lista de videos hace scroll vertical debajo.
                val filterOptions = listOf("Todo", "Cortos (<4 min)", "Medianos (4-20 min)", "Largos (>20 min)")
                // The chip row sits outside the result list, so it stays in place while the
                // results scroll.
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The selected chip swaps its colours, using primary text colour as its
                    // background and the screen background as its text colour.
                    items(filterOptions) { option ->
                        val selected = option == selectedDurationFilter
                        // Clicking a chip changes only local state, which recomputes
                        // filteredResults. It triggers no new search.
                        Box(
                            modifier = Modifier
                                .tvFocusable(
                                    Color.White,
                                    focusedScale = 1.05f,
                                    cornerRadius = 16.dp,
                                    onClick = { selectedDurationFilter = option }
                                )
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) YtTextPrimary else YtChipSurface)
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(option, color = if (selected) YtBackground else YtTextPrimary, fontSize = 13.sp)
                        }
                    }
                }

                // This check uses the filtered list. When a filter excludes every loaded result,
                // the "no videos" message appears even though searchResults is not empty, and the
                // paging effect below is not started in that case.
                if (filteredResults.isEmpty()) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text("No se encontraron videos para \"$searchQuery\"", color = YtTextSecondary, fontSize = 14.sp)
                    }
                } else {
                    // Collected only inside this branch, so the flow is observed only while
                    // results are on screen.
                    val isLoadingMoreSearch by viewModel.isLoadingMoreSearch.collectAsState()
                    // The scroll state is remembered within this branch. Leaving it, for example
                    // when the spinner shows or the list becomes empty, discards the scroll
                    // position.
                    val searchListState = rememberLazyListState()
                    // Al acercarse al final, trae más resultados automáticamente.
                    LaunchedEffect(searchListState, filteredResults.size, isLoadingMoreSearch) {
                        // The effect restarts whenever the result count or the loading flag
                        // changes. snapshotFlow emits its current value immediately, so after each
                        // page arrives the position is checked again and another page is requested
                        // if the user is still near the end. When no item is visible, the index
                        // falls back to 0.
                        snapshotFlow { searchListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                            .collect { lastVisible ->
                                val total = filteredResults.size
                                // Loads the next page when one of the last three items is visible.
                                // For example, with 20 results it triggers once index 17 or later
                                // is visible. total counts the filtered results, so a narrow
                                // filter makes this threshold easier to reach.
                                if (total > 0 && !isLoadingMoreSearch && lastVisible >= total - 3) {
                                    viewModel.loadMoreSearchResults()
                                }
                            }
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = searchListState,
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Keying by id keeps item state stable across pages. Compose rejects
                        // duplicate keys, so ids must be unique across every loaded page.
                        items(filteredResults, key = { it.id }) { video ->
                            SearchResultItem(video, isDownloaded = video.id in downloadedIds, onMoreClick = onMoreClick, viewModel = viewModel)
                        }
                        // A footer spinner sits after the last result while the next page loads.
                        // It has a fixed key that is separate from the video ids.
                        if (isLoadingMoreSearch) {
                            item(key = "search_loading_more") {
                                Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                                    CircularProgressIndicator(color = YtRed, modifier = Modifier.size(24.dp))
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                // This is the list shown before any search is submitted. Only one of its three
                // branches is ever shown.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // Suggestions appear only for a query that is not blank. A query made only of
                    // spaces falls through to the history list.
                    if (searchQuery.isNotBlank() && searchSuggestions.isNotEmpty()) {
                        item {
                            Text("Sugerencias", Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                                color = YtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        items(searchSuggestions) { term ->
                            SuggestionRow(
                                text = term,
                                isHistory = false,
                                onSelect = { viewModel.submitSearch(term) },
                                onFillQuery = { viewModel.onSearchQueryChanged(term) }
                            )
                        }
                    } else if (recentSearches.isNotEmpty()) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Búsquedas recientes", color = YtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                // The clear-all link needs more than three entries: with three recents it
                                // is hidden, with four it shows.
                                if (recentSearches.size > 3)
                                    Text("Borrar todo", Modifier.clickable { recentSearches.forEach { viewModel.removeRecentSearch(it) } },
                                        color = Color(0xFF3EA6FF), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                        // History rows are the only rows given onDelete, so only they show the
                        // delete button.
                        items(recentSearches) { term ->
                            SuggestionRow(
                                text = term,
                                isHistory = true,
                                onSelect = { viewModel.submitSearch(term) },
                                onFillQuery = { viewModel.onSearchQueryChanged(term) },
                                onDelete = { viewModel.removeRecentSearch(term) }
                            )
                        }
                    } else {
                        // Shown when there is neither a usable suggestion list nor any history.
                        item { EmptySearchHint(viewModel) }
                    }
                }
            }
        }
    }
}

/** Fila de sugerencia/historial, enfocable con el control remoto. `onFillQuery` rellena el
 *  buscador con el término para poder editarlo; `onDelete` (opcional) muestra un botón "borrar". */
@Composable
private fun SuggestionRow(
    text: String,
    isHistory: Boolean,
    onSelect: () -> Unit,
    onFillQuery: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // Clicking the row itself runs onSelect, which submits the term. The trailing icon buttons are
    // separate click targets and do not trigger the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(Color.White, focusedScale = 1.02f, cornerRadius = 10.dp, onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Historial con icono de reloj; sugerencias con lupa.
        if (isHistory) {
            // The icon is decorative, so it has a null contentDescription and the row text serves
            // as the accessible label.
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = YtTextPrimary
            )
        } else {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = YtTextPrimary
            )
        }
        // This spacing is the same for both icon types, so history and suggestion text line up.
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text all the remaining width, and a long term is cut to one
        // ellipsized line so the trailing buttons stay visible.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = YtTextPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The delete button appears only when onDelete is passed, which in SearchOverlay happens
        // only for history rows.
        if (onDelete != null) {
            IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Borrar",
                    modifier = Modifier.size(18.dp),
                    tint = YtTextSecondary
                )
            }
        }
        // The edit button copies the term into the field without submitting it. Because the query
        // is then not blank, the list switches to suggestions for that term.
        IconButton(onClick = onFillQuery, modifier = Modifier.size(28.dp)) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Editar",
                modifier = Modifier.size(18.dp),
                tint = YtTextSecondary
            )
        }
    }
}

/**
 * One search result: a feed card that plays on tap, opens the channel from its avatar and opens
 * the action sheet from "more".
 */
@Composable
private fun SearchResultItem(
    video: VideoItem,
    isDownloaded: Boolean,
    onMoreClick: (VideoItem) -> Unit,
    viewModel: VideoViewModel
) {
    VideoFeedCard(
        video,
        isDownloaded,
        PlayVideoClick(viewModel, video),
        OpenChannelClick(viewModel, video),
        remember(onMoreClick, video) { MoreMenuClick(onMoreClick, video) },
    )
}

/** Shown before any search with neither suggestions nor history: a fixed list of ideas. */
@Composable
private fun EmptySearchHint(viewModel: VideoViewModel) {
    Column {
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

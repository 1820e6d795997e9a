/*
 * Holds the screen state for the home feed, Shorts, subscriptions, search, recommendations,
 * comments, opened channel and cast sheet, and forwards player, library, download and cast calls
 * to managers taken from the application instance. Each state is a private MutableStateFlow
 * exposed read-only. Each load runs in viewModelScope: it sets a loading flag, calls the
 * repository, writes results only on success and then clears the flag. Paged feeds keep a page
 * counter that a fresh load resets to 1. A later page advances the counter only when it returns
 * items, and those items are merged with distinctBy on id. Home, Shorts, subscriptions, search and
 * the channel page keep a Job each, so a newer load cancels the older one, and timestamps of the
 * last successful load throttle refreshes on resume and tab entry.
 */
package com.garvivo.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvivo.app.GarviVoApplication
import com.garvivo.app.cast.CastUiState
import com.garvivo.app.cast.SmartTvCastManager
import com.garvivo.app.cast.SmartTvDevice
import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoComment
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.data.repository.VideoRepository
import com.garvivo.app.data.repository.getFeedPage
import com.garvivo.app.data.repository.loadSearchSuggestions
import com.garvivo.app.data.repository.loadSubscriptionsFeed
import com.garvivo.app.playback.VideoPlayerState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VideoViewModel : ViewModel() {
    /**
     * Every manager below comes from this one application instance, so player, library, download
     * and cast state are read from there and not owned here.
     */
    private val app = GarviVoApplication.getInstance()
    private val libraryManager = app.libraryManager
    private val downloadManager = app.downloadManager
    private val networkMonitor = app.networkMonitor
    val playerManager = app.videoPlayerManager
    /**
     * The repository reads library data through libraryManager, for example the cached streams and
     * audio used in playVideo.
     */
    private val repository = VideoRepository(libraryManager)

    /**
     * This mirrors the player manager's flow directly; auto-play, previous-video and cast
     * decisions all read its current value.
     */
    val playerState: StateFlow<VideoPlayerState> = playerManager.state
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    val likedVideos = libraryManager.likedVideos
    val watchLaterVideos = libraryManager.watchLaterVideos
    val historyVideos = libraryManager.historyVideos
    val subscribedChannels = libraryManager.subscribedChannels
    val recentSearches = libraryManager.recentSearches
    val downloadedVideos = downloadManager.downloadedVideos
    val downloadProgress = downloadManager.downloadProgress

    /**
     * first() throws if homeChips is empty, so at least one home chip must exist when the view
     * model is created.
     */
    private val _selectedCategory = MutableStateFlow<VideoCategory>(VideoCategories.homeChips.first())
    val selectedCategory: StateFlow<VideoCategory> = _selectedCategory.asStateFlow()

    private val _homeVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val homeVideos: StateFlow<List<VideoItem>> = _homeVideos.asStateFlow()

    private val _isLoadingHome = MutableStateFlow(false)
    val isLoadingHome: StateFlow<Boolean> = _isLoadingHome.asStateFlow()

    private val _isLoadingMoreHome = MutableStateFlow(false)
    val isLoadingMoreHome: StateFlow<Boolean> = _isLoadingMoreHome.asStateFlow()

    private val _isRefreshingHome = MutableStateFlow(false)
    val isRefreshingHome: StateFlow<Boolean> = _isRefreshingHome.asStateFlow()

    private val _shortsVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val shortsVideos: StateFlow<List<VideoItem>> = _shortsVideos.asStateFlow()

    private val _isLoadingShorts = MutableStateFlow(false)
    val isLoadingShorts: StateFlow<Boolean> = _isLoadingShorts.asStateFlow()

    /** Se incrementa cuando una recarga de Shorts pide reiniciar el pager. */
    private val _shortsRefreshSignal = MutableStateFlow(0)
    val shortsRefreshSignal: StateFlow<Int> = _shortsRefreshSignal.asStateFlow()

    private val _subscriptionsFeed = MutableStateFlow<List<VideoItem>>(emptyList())
    val subscriptionsFeed: StateFlow<List<VideoItem>> = _subscriptionsFeed.asStateFlow()

    private val _isLoadingSubscriptions = MutableStateFlow(false)
    val isLoadingSubscriptions: StateFlow<Boolean> = _isLoadingSubscriptions.asStateFlow()

    private val _isSearchOpen = MutableStateFlow(false)
    val isSearchOpen: StateFlow<Boolean> = _isSearchOpen.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchSuggestions = MutableStateFlow<List<String>>(emptyList())
    val searchSuggestions: StateFlow<List<String>> = _searchSuggestions.asStateFlow()

    private val _searchResults = MutableStateFlow<List<VideoItem>>(emptyList())
    val searchResults: StateFlow<List<VideoItem>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _isLoadingMoreSearch = MutableStateFlow(false)
    val isLoadingMoreSearch: StateFlow<Boolean> = _isLoadingMoreSearch.asStateFlow()

    private val _hasSubmittedSearch = MutableStateFlow(false)
    val hasSubmittedSearch: StateFlow<Boolean> = _hasSubmittedSearch.asStateFlow()

    private val _recommendedVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val recommendedVideos: StateFlow<List<VideoItem>> = _recommendedVideos.asStateFlow()

    private val _isLoadingRecommendations = MutableStateFlow(false)
    val isLoadingRecommendations: StateFlow<Boolean> = _isLoadingRecommendations.asStateFlow()

    private val _isLoadingMoreRecommendations = MutableStateFlow(false)
    val isLoadingMoreRecommendations: StateFlow<Boolean> = _isLoadingMoreRecommendations.asStateFlow()

    /**
     * Each counter holds the last page merged into its list. Fresh loads reset it to 1, and a page
     * that fails or comes back empty leaves it unchanged, so the same page is requested again next
     * time.
     */
    private var homePage = 1
    private var shortsPage = 1
    private var searchPage = 1
    private var recPage = 1

    private val _comments = MutableStateFlow<List<VideoComment>>(emptyList())
    val comments: StateFlow<List<VideoComment>> = _comments.asStateFlow()

    private val _isLoadingComments = MutableStateFlow(false)
    val isLoadingComments: StateFlow<Boolean> = _isLoadingComments.asStateFlow()

    private val _openedChannel = MutableStateFlow<VideoChannel?>(null)
    val openedChannel: StateFlow<VideoChannel?> = _openedChannel.asStateFlow()

    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel.asStateFlow()

    private val castManager: SmartTvCastManager = app.castManager
    val castState: StateFlow<CastUiState> = castManager.state

    private val _isCastSheetVisible = MutableStateFlow(false)
    val isCastSheetVisible: StateFlow<Boolean> = _isCastSheetVisible.asStateFlow()

    /**
     * Previously played videos, newest last. playVideo caps the list at 20 and playPreviousVideo
     * pops from the end.
     */
    private val watchHistoryStack = mutableListOf<VideoItem>()
    /**
     * suggestionJob debounces suggestions and watchJob loads details for the current video. The
     * home, Shorts, subscriptions, search and channel jobs let a newer load cancel one still in
     * flight.
     */
    private var suggestionJob: Job? = null
    private var watchJob: Job? = null
    private var homeLoadJob: Job? = null
    private var shortsLoadJob: Job? = null
    private var subscriptionsLoadJob: Job? = null
    private var searchJob: Job? = null
    private var channelJob: Job? = null
    /**
     * Set by the first onAppResumed. Both timestamps below start at 0, so the first staleness
     * check always finds them old enough, even before any load has succeeded.
     */
    private var hasSeenInitialResume = false
    /** Marca de tiempo del último Inicio cargado con éxito (servidor). Sirve para decidir si pedir uno nuevo. */
    private var lastHomeRefreshMs: Long = 0L
    /** Marca de tiempo del último Shorts cargado con datos (servidor). */
    private var lastShortsRefreshMs: Long = 0L

    init {
        // Only the end-of-video callback respects autoPlayEnabled. Explicit next and previous
        // requests from the app always act.
        app.onAutoPlayNextVideo = {
            if (playerState.value.autoPlayEnabled) {
                playNextRecommended()
            }
        }
        app.onPlayNextRequested = {
            playNextRecommended()
        }
        app.onPlayPreviousRequested = {
            playPreviousVideo()
        }

        // With a cached feed the list appears at once and the network load runs silently, so the
        // big loader never covers cached items.
        val cachedHome = libraryManager.getCachedHomeFeed()
        if (cachedHome.isNotEmpty()) {
            _homeVideos.value = cachedHome
            // Muestro la caché al instante y la red refresca en segundo plano.
            loadHomeCategory(_selectedCategory.value, silent = true)
        } else {
            loadHomeCategory(_selectedCategory.value)
        }

        // refreshShorts and loadSubscriptionsFeed each launch their own coroutine and return at
        // once, so both start about 1.2 s after creation without waiting for each other.
        viewModelScope.launch {
            // Un pequeño respiro para no saturar la red en el primer frame.
            delay(1_200)
            // Shorts se carga en segundo plano sin reiniciar el pager.
            refreshShorts(silent = false, resetPager = false)
            loadSubscriptionsFeed()
        }
    }

    fun selectCategory(category: VideoCategory) {
        // The category is set before loading so that loadMoreHomeVideos pages still in flight for
        // the old chip fail their id check and get discarded.
        _selectedCategory.value = category
        loadHomeCategory(category, silent = false)
    }

    /** Arrastrar para recargar reemplaza por completo la lista de Inicio. */
    fun refreshHome(isPullRefresh: Boolean = false, silent: Boolean = false) {
        // Cloud sync is launched separately and not awaited, so it runs alongside the feed reload.
        if (isPullRefresh) {
            viewModelScope.launch { app.cloudSyncManager.syncNow() }
        }
        loadHomeCategory(_selectedCategory.value, silent = silent, isPullRefresh = isPullRefresh)
        // Shorts: con arrastre se recarga siempre; si no, solo si la última carga tiene más de 20s.
        // Nunca reinicia el pager.
        refreshShorts(
            silent = _shortsVideos.value.isNotEmpty(),
            minIntervalMs = if (isPullRefresh) 0L else 20_000L,
            resetPager = false
        )
    }

    /**
     * Llamado cuando la app vuelve al primer plano. La primera vez solo marca referencia y no pide nada.
     * Si pasaron 45 segundos o más desde el último Inicio, lo refresca; si no, refresca Shorts cuando
     * su última carga tenga 45 segundos o más.
     */
    fun onAppResumed() {
        // The first resume is treated as the launch already handled in init, so it only sets the
        // flag.
        if (!hasSeenInitialResume) {
            // La primera señal de ON_RESUME es la misma apertura ya cargada en init; no volver a pedir.
            hasSeenInitialResume = true
            return
        }
        // Only the first matching branch runs. If Home is 50 s old it refreshes, and refreshHome
        // also refreshes Shorts once they are 20 s or older. If Home refreshed 10 s ago but Shorts
        // 50 s ago, only Shorts reloads. A Home load already running skips the Home branch and
        // falls through to the Shorts check.
        val now = System.currentTimeMillis()
        when {
            now - lastHomeRefreshMs >= 45_000L && !_isLoadingHome.value && !_isRefreshingHome.value ->
                refreshHome(isPullRefresh = false, silent = _homeVideos.value.isNotEmpty())
            now - lastShortsRefreshMs >= 45_000L && !_isLoadingShorts.value ->
                refreshShorts(silent = _shortsVideos.value.isNotEmpty(), minIntervalMs = 45_000L, resetPager = false)
        }
    }

    /**
     * Cada vez que abro Shorts verifico si pasaron más de 35 segundos desde la última carga para
     * refrescar el feed.
     */
    fun onShortsTabEntered() {
        // Example: with Shorts loaded 30 s ago the call returns early, while at 40 s it reloads.
        // An empty list bypasses the interval and always loads.
        refreshShorts(silent = _shortsVideos.value.isNotEmpty(), minIntervalMs = 35_000L, resetPager = false)
    }

    /**
     * @param silent Si ya hay items, no muestro el loader grande; la lista sigue viva mientras refresco en segundo plano.
     * @param isPullRefresh Refresco explícito por arrastre, mantiene su propio indicador y reemplaza la lista solo si
     * llega una respuesta con items (nunca con una vacía).
     */
    private fun loadHomeCategory(
        category: VideoCategory,
        silent: Boolean = false,
        isPullRefresh: Boolean = false
    ) {
        // The previous job is cancelled before its finally-less cleanup can run. The new job
        // clears both flags when it ends, so they do not stay set.
        homeLoadJob?.cancel()
        // The page resets before the launch, so a loadMoreHomeVideos call made now requests page 2
        // of the new load.
        homePage = 1
        homeLoadJob = viewModelScope.launch {
            // Pull refresh shows only its own indicator. A silent load with items already shown
            // sets no flag, and any other case shows the big loader.
            if (isPullRefresh) {
                _isRefreshingHome.value = true
            } else if (!silent || _homeVideos.value.isEmpty()) {
                _isLoadingHome.value = true
            }
            // On failure the list and lastHomeRefreshMs stay as they were. On success with an
            // empty page the old list stays, but the timestamp still advances.
            repository.getFeedPage(1, category).onSuccess { items ->
                if (items.isNotEmpty()) {
                    // A page loaded for the old list while this one was in flight is gone with it.
                    homePage = 1
                    _homeVideos.value = items
                    // Solo el feed popular o de tendencias se guarda en caché; las demás categorías no.
                    if (category.isPopular || category.isTrending) {
                        libraryManager.saveCachedHomeFeed(items)
                    }
                }
                // Solo actualizo el timestamp si la petición tuvo éxito; ante fallo de red mantengo el anterior.
                lastHomeRefreshMs = System.currentTimeMillis()
            }
            // Both flags are cleared whatever the result, since the code does not branch on
            // failure here.
            _isLoadingHome.value = false
            _isRefreshingHome.value = false
        }
    }

    /** Scroll infinito: al acercarme al final, pido páginas extra. */
    fun loadMoreHomeVideos() {
        // No paging while the first page is loading or another extra page is in flight.
        if (_isLoadingHome.value || _isLoadingMoreHome.value) return
        val category = _selectedCategory.value
        // Example: homePage 3 requests page 4, and homePage becomes 4 only if that page brings
        // items while the same chip is still selected.
        val nextPage = homePage + 1
        viewModelScope.launch {
            _isLoadingMoreHome.value = true
            repository.getFeedPage(nextPage, category).onSuccess { items ->
                if (items.isNotEmpty() && _selectedCategory.value.id == category.id) {
                    homePage = nextPage
                    // distinctBy keeps the first occurrence, so items already shown keep their
                    // positions and repeats from the new page are dropped.
                    _homeVideos.value = (_homeVideos.value + items).distinctBy { it.id }
                }
            }
            _isLoadingMoreHome.value = false
        }
    }

    /**
     * Carga Shorts solo si aún no hay lista en memoria. Quien quiera refrescar (pestaña, resume)
     * debe usar `refreshShorts(...)` directamente.
     */
    fun loadShorts() {
        // A non-empty list makes this a no-op. Otherwise it loads the first page without bumping
        // the pager reset signal.
        if (_shortsVideos.value.isNotEmpty()) return
        refreshShorts(resetPager = false)
    }

    /**
     * Recarga Shorts (pull-to-refresh, apertura inicial o vuelta al primer plano). Reglas:
     * - silent=true mientras ya hay contenido: no muestro placeholder encima del feed.
     * - [minIntervalMs] > 0 evita recargas redundantes si ya tengo items y la última carga fue hace
     *   menos de N ms. Con minIntervalMs = 0 siempre se recarga.
     * - [resetPager] false permite actualizar la lista en segundo plano sin reanclar la página visible.
     * - Solo actualizo el timestamp si la petición volvió con data; si falla, mantengo el anterior.
     */
    fun refreshShorts(silent: Boolean = false, minIntervalMs: Long = 0L, resetPager: Boolean = true) {
        val now = System.currentTimeMillis()
        // The interval applies only when items are already shown. Example: minIntervalMs 35 000
        // with the last load 20 s ago returns early, but an empty list always loads.
        if (minIntervalMs > 0L &&
            _shortsVideos.value.isNotEmpty() &&
            now - lastShortsRefreshMs < minIntervalMs
        ) {
            return
        }
        shortsLoadJob?.cancel()
        shortsLoadJob = viewModelScope.launch {
            // A silent refresh still shows the loader when there is nothing on screen.
            if (!silent || _shortsVideos.value.isEmpty()) {
                _isLoadingShorts.value = true
            }
            repository.getShortsFeed(page = 1).onSuccess { items ->
                if (items.isNotEmpty()) {
                    // The page counter and timestamp change only when items arrive, so a failed or
                    // empty reload keeps the paging position and the next attempt is not
                    // throttled.
                    shortsPage = 1
                    // Timestamp solo si vino data; un fallo no actualiza el staleness,
                    // así el próximo intento no espera el intervalo completo.
                    lastShortsRefreshMs = System.currentTimeMillis()
                    _shortsVideos.value = items
                    // Observers react to the number changing, not to its value, so each increment
                    // means one pager reset.
                    if (resetPager) {
                        // Señal para la pestaña Shorts: reinicia el pager desde el primer item.
                        _shortsRefreshSignal.value = _shortsRefreshSignal.value + 1
                    }
                }
            }
            _isLoadingShorts.value = false
        }
    }

    /**
     * Abre Shorts en el short tocado del estante de Inicio: lo pone primero, donde el pager
     * empieza, y cuenta la lista como recién elegida para que entrar a la pestaña no la
     * reemplace.
     */
    fun openShort(short: VideoItem) {
        _shortsVideos.value = listOf(short) + _shortsVideos.value.filter { it.id != short.id }
        lastShortsRefreshMs = System.currentTimeMillis()
    }

    /** Añade la siguiente página de Shorts sin repetir ids. */
    fun loadMoreShorts() {
        // Skipped while a first-page load has its loader shown, so a fresh list is not extended
        // with pages of the old one.
        if (_isLoadingShorts.value) return
        val nextPage = shortsPage + 1
        viewModelScope.launch {
            repository.getShortsFeed(page = nextPage).onSuccess { items ->
                if (items.isNotEmpty()) {
                    shortsPage = nextPage
                    _shortsVideos.value = (_shortsVideos.value + items).distinctBy { it.id }
                }
            }
        }
    }

    /**
     * Pulls the library (likes, watch later, history, subscriptions) from the cloud so the
     * Library tab is current; without a session nothing is requested.
     */
    fun prefetchLibraryOnAppOpen() {
        viewModelScope.launch { app.cloudSyncManager.syncNow() }
    }

    /** Carga el feed de los canales suscritos. */
    fun loadSubscriptionsFeed() {
        // The repository call returns a list directly rather than a Result, so whatever it returns
        // replaces the feed. The subscriptions are read once, at launch, and a newer launch cancels
        // an older one, so the newest subscriptions give the feed.
        subscriptionsLoadJob?.cancel()
        subscriptionsLoadJob = viewModelScope.launch {
            _isLoadingSubscriptions.value = true
            _subscriptionsFeed.value = repository.loadSubscriptionsFeed(subscribedChannels.value)
            _isLoadingSubscriptions.value = false
        }
    }

    fun openSearch() { _isSearchOpen.value = true }
    fun closeSearch() { _isSearchOpen.value = false }

    fun onSearchQueryChanged(newQuery: String) {
        // The raw text, untrimmed, is stored for the search field. A blank query clears
        // suggestions, results and the submitted state without calling the repository.
        _searchQuery.value = newQuery
        if (newQuery.isBlank()) {
            suggestionJob?.cancel()
            _hasSubmittedSearch.value = false
            _searchSuggestions.value = emptyList()
            _searchResults.value = emptyList()
            return
        }
        // Typing again hides submitted results behind suggestions until the next submit.
        _hasSubmittedSearch.value = false
        // Debounce: each keystroke cancels the pending job, so suggestions load only after 220 ms
        // without typing. Typing "ab" and then "abc" within 100 ms sends one request, for "abc".
        suggestionJob?.cancel()
        suggestionJob = viewModelScope.launch {
            delay(220)
            _searchSuggestions.value = repository.loadSearchSuggestions(newQuery)
        }
    }

    fun submitSearch(queryOverride: String? = null) {
        // An override, such as a tapped suggestion or recent search, wins over the field text. The
        // trimmed query is written back to the field.
        val query = (queryOverride ?: _searchQuery.value).trim()
        if (query.isBlank()) return

        _searchQuery.value = query
        _hasSubmittedSearch.value = true
        searchPage = 1
        // Cancelling here stops late suggestions from arriving after the search was submitted.
        suggestionJob?.cancel()
        // Each submitted query is added to recent searches and a debounced cloud sync is
        // requested.
        libraryManager.addSearchQuery(query)
        app.cloudSyncManager.triggerDebouncedSync()

        // A newer search cancels an older one still in flight, so its results never replace the
        // newer ones.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            // Results are replaced only on success, so a failed search keeps the previous list.
            repository.searchVideos(query, page = 1).onSuccess { results ->
                _searchResults.value = results
            }
            _isSearching.value = false
        }
    }

    /** Appends the next search page. */
    fun loadMoreSearchResults() {
        // Paging is blocked while a first page or another page is loading.
        val query = _searchQuery.value.trim()
        if (query.isBlank() || _isSearching.value || _isLoadingMoreSearch.value) return
        val nextPage = searchPage + 1
        viewModelScope.launch {
            _isLoadingMoreSearch.value = true
            repository.searchVideos(query, page = nextPage).onSuccess { results ->
                if (results.isNotEmpty() && _searchQuery.value.trim() == query) {
                    searchPage = nextPage
                    _searchResults.value = (_searchResults.value + results).distinctBy { it.id }
                }
            }
            _isLoadingMoreSearch.value = false
        }
    }

    fun removeRecentSearch(query: String) {
        libraryManager.removeSearchQuery(query)
        app.cloudSyncManager.triggerDebouncedSync()
    }

    fun playVideo(video: VideoItem, fromBackStack: Boolean = false) {
        // Returning through the back stack does not push the current video, so pressing previous
        // repeatedly walks further back. Replaying the same id pushes nothing either.
        if (!fromBackStack) {
            playerState.value.currentVideo?.let { current ->
                if (current.id != video.id) {
                    watchHistoryStack.add(current)
                    // When the stack passes 20 entries the oldest one is dropped.
                    if (watchHistoryStack.size > 20) watchHistoryStack.removeAt(0)
                }
            }
        }
        // A downloaded copy takes precedence as a whole. Otherwise cached Spanish audio and cached
        // stream URLs only fill fields the item leaves null, with the first element of the pair as
        // video and the second as audio.
        val downloaded = downloadManager.getDownloadedVideo(video.id)
        // Audio en español guardado en caché para este video, si el video no lo trae.
        val cachedSpanishAudio = repository.getCachedSpanishAudio(video.id)
        // Si ya tengo URLs de stream en caché del mismo video, las reuso.
        val cachedStreams = repository.getCachedStreams(video.id)
        val targetVideo = downloaded ?: video.copy(
            spanishAudioUrl = video.spanishAudioUrl ?: cachedSpanishAudio,
            directVideoUrl = video.directVideoUrl ?: cachedStreams?.first,
            directAudioUrl = video.directAudioUrl ?: cachedStreams?.second
        )
        // The stored resume position is used both for the history entry and for the player's start
        // point.
        val resumePosition = libraryManager.getLastWatchPosition(targetVideo.id)
        libraryManager.recordHistory(targetVideo, resumePosition)
        playerManager.playVideo(targetVideo, resumePosition)
        castManager.syncWebCastVideoIfActive(targetVideo)
        // With a TV connected, playback moves there too, and the callback pauses the phone.
        // Example: 95 400 ms becomes 95 s, and negative values become 0.
        castState.value.connectedTv?.let { connectedTv ->
            val resumeSeconds = (resumePosition / 1000).toInt().coerceAtLeast(0)
            castManager.castVideo(connectedTv, targetVideo, resumeSeconds) {
                playerManager.pause()
            }
        }
        // Cancelling watchJob stops the previous video's details, recommendations or comments from
        // overwriting those of this one.
        recPage = 1
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            _isLoadingRecommendations.value = true
            // History is recorded again with the enriched metadata and the player's position at
            // that moment. Comments load only after recommendations are published.
            val details = repository.getVideoDetails(targetVideo)
            playerManager.updateCurrentVideoMetadata(details.video)
            libraryManager.recordHistory(details.video, playerState.value.currentPositionMs)
            _recommendedVideos.value = details.recommendedVideos
            _isLoadingRecommendations.value = false
            _isLoadingComments.value = true
            _comments.value = repository.getComments(targetVideo.id)
            _isLoadingComments.value = false
        }
    }

    /** Carga más recomendados del mismo contenido, evitando repetir ids ya mostrados. */
    fun loadMoreRecommendedVideos() {
        // Nothing to extend without a current video or while recommendations are loading.
        val current = playerState.value.currentVideo ?: return
        if (_isLoadingRecommendations.value || _isLoadingMoreRecommendations.value) return
        val nextPage = recPage + 1
        viewModelScope.launch {
            _isLoadingMoreRecommendations.value = true
            val more = repository.getMoreRecommendedVideos(current, page = nextPage)
            // The page is dropped if another video started playing while it loaded.
            if (more.isNotEmpty() && playerState.value.currentVideo?.id == current.id) {
                recPage = nextPage
                _recommendedVideos.value = (_recommendedVideos.value + more).distinctBy { it.id }
            }
            _isLoadingMoreRecommendations.value = false
        }
    }

    fun playNextRecommended() {
        // With no recommendations nothing happens. Otherwise playVideo pushes the current video
        // onto the back stack.
        _recommendedVideos.value.firstOrNull()?.let { playVideo(it, fromBackStack = false) }
    }

    fun playPreviousVideo() {
        val currentPosition = playerState.value.currentPositionMs
        // Example: at 3.5 s with history, the previous video plays. At 10 s, or with an empty
        // stack, the current video restarts from 0.
        if (currentPosition > 4_000L || watchHistoryStack.isEmpty()) {
            playerManager.seekTo(0L)
            return
        }
        // The popped video is replayed with fromBackStack set, so the video being left is not
        // pushed again.
        val previous = watchHistoryStack.removeAt(watchHistoryStack.lastIndex)
        playVideo(previous, fromBackStack = true)
    }

    fun hasPreviousVideo(): Boolean = watchHistoryStack.isNotEmpty()
    fun togglePlayPause() = playerManager.togglePlayPause()
    fun pauseVideo() = playerManager.pause()
    fun seekToFraction(fraction: Float) = playerManager.seekToFraction(fraction)
    fun seekByDelta(deltaMs: Long) = playerManager.seekByDelta(deltaMs)
    fun changeQuality(quality: VideoQuality) = playerManager.changeQuality(quality)
    fun setPlaybackSpeed(speed: Float) = playerManager.setPlaybackSpeed(speed)
    fun setAutoPlay(enabled: Boolean) = playerManager.setAutoPlay(enabled)
    fun minimizePlayer() = playerManager.minimizePlayer()
    fun expandPlayer() = playerManager.expandPlayer()
    fun setFullscreen(fullscreen: Boolean) = playerManager.setFullscreen(fullscreen)
    fun closePlayer() = playerManager.closePlayer()

    fun openCastSheet() {
        _isCastSheetVisible.value = true
        // Opening the sheet always starts a fresh TV scan.
        castManager.scanForSmartTvs()
    }

    fun closeCastSheet() {
        _isCastSheetVisible.value = false
    }

    fun scanSmartTvs() = castManager.scanForSmartTvs()

    fun castToDevice(device: SmartTvDevice) {
        val video = playerState.value.currentVideo
        // Without a current video the device is only connected, and nothing is cast.
        if (video != null) {
            // Con un video activo lo mando directo a la TV y pauso el teléfono para evitar audio doble.
            val positionSeconds = (playerState.value.currentPositionMs / 1000).toInt().coerceAtLeast(0)
            castManager.castVideo(device, video, positionSeconds) {
                playerManager.pause()
            }
            return
        }
        castManager.connectDevice(device)
    }

    fun pairWithTvCode(code: String) {
        val video = playerState.value.currentVideo
        // The current video may be null here; it is passed through unchanged along with its
        // position in whole seconds.
        val positionSeconds = (playerState.value.currentPositionMs / 1000).toInt().coerceAtLeast(0)
        castManager.pairWithTvCode(code, video, positionSeconds) {
            playerManager.pause()
        }
    }

    fun toggleRemoteCastPlayPause() = castManager.sendRemotePlayPause()

    fun stopCasting() = castManager.stopCasting()

    /**
     * The current video may be null; the cast manager decides what that means.
     */
    fun toggleWebCast() = castManager.toggleWebCast(playerState.value.currentVideo)

    /**
     * Prepara el video actual y su posición para una selección de Google Cast nativo;
     * el callback pausa el teléfono.
     */
    fun prepareForNativeGoogleCast() {
        val video = playerState.value.currentVideo
        val positionSeconds = (playerState.value.currentPositionMs / 1000).toInt().coerceAtLeast(0)
        // Position is truncated to whole seconds and clamped at 0, as in the other cast calls.
        castManager.prepareCurrentVideoForNativeCastSelection(video, positionSeconds) {
            playerManager.pause()
        }
    }


    /**
     * Recibe un enlace compartido desde otra app y extrae el ID de YouTube.
     * Abre el player directamente. Si el formato no es reconocido se ignora.
     */
    fun playSharedYouTubeUrl(rawText: String) {
        // Patterns are tried in order on the trimmed text and the first one to capture an
        // 11-character id wins. They cover short-link and path forms, then a v= query parameter,
        // then a bare id as the whole text. Text that matches none of them is ignored.
        val patterns = listOf(
            Regex("(?:youtu\\.be/|youtube\\.com/(?:shorts|live|embed)/)([A-Za-z0-9_-]{11})"),
            Regex("[?&]v=([A-Za-z0-9_-]{11})"),
            Regex("^([A-Za-z0-9_-]{11})$")
        )
        val videoId = patterns.firstNotNullOfOrNull { pattern ->
            pattern.find(rawText.trim())?.groupValues?.get(1)
        } ?: return
        // A placeholder item with a fixed title and a thumbnail built from the id. The details
        // load in playVideo later replaces its metadata through updateCurrentVideoMetadata.
        playVideo(
            VideoItem(
                id = videoId,
                title = "Video compartido de YouTube",
                author = "YouTube",
                authorId = "",
                authorAvatarUrl = "",
                authorVerified = false,
                durationSeconds = 0,
                thumbnailUrl = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
                viewCount = 0L,
                viewCountText = "",
                publishedText = "",
                description = ""
            )
        )
    }

    fun removePairedTv(tvId: String) = castManager.removePairedTv(tvId)

    fun clearCastStatusMessage() = castManager.clearStatusMessage()

    fun toggleLike(video: VideoItem): Boolean {
        // The library toggle returns the new state. The player's copy is updated only when the
        // toggled video is the one playing, so its like button matches.
        val liked = libraryManager.toggleLike(video)
        app.cloudSyncManager.triggerDebouncedSync()
        playerState.value.currentVideo?.takeIf { it.id == video.id }?.let {
            playerManager.updateCurrentVideoMetadata(it.copy(isLiked = liked))
        }
        return liked
    }

    fun toggleWatchLater(video: VideoItem): Boolean {
        // Same flow as toggleLike, for the watch-later flag.
        val saved = libraryManager.toggleWatchLater(video)
        app.cloudSyncManager.triggerDebouncedSync()
        playerState.value.currentVideo?.takeIf { it.id == video.id }?.let {
            playerManager.updateCurrentVideoMetadata(it.copy(isSavedLater = saved))
        }
        return saved
    }

    fun toggleSubscribe(channelId: String, channelName: String, avatarUrl: String): Boolean {
        // A blank channel id returns false and changes nothing.
        if (channelId.isBlank()) return false
        val subscribed = libraryManager.toggleSubscription(
            VideoChannel(id = channelId, name = channelName, avatarUrl = avatarUrl)
        )
        app.cloudSyncManager.triggerDebouncedSync()
        val opened = _openedChannel.value
        // The opened channel screen is updated in place, and the subscriptions feed reloads so it
        // includes or drops this channel.
        if (opened?.id == channelId) _openedChannel.value = opened.copy(isSubscribed = subscribed)
        loadSubscriptionsFeed()
        return subscribed
    }

    fun openChannel(channelId: String, channelName: String, avatarUrl: String = "") {
        // Either a name or an id is enough to open a channel.
        if (channelId.isBlank() && channelName.isBlank()) return
        // A placeholder with the local subscription state shows at once, and the repository's
        // details replace it when they arrive.
        _openedChannel.value = VideoChannel(
            id = channelId,
            name = channelName,
            avatarUrl = avatarUrl,
            isSubscribed = libraryManager.isSubscribed(channelId)
        )
        // A details load still in flight for an earlier channel is cancelled, so it cannot replace
        // this one.
        channelJob?.cancel()
        channelJob = viewModelScope.launch {
            _isLoadingChannel.value = true
            _openedChannel.value = repository.getChannelDetails(channelId, channelName, avatarUrl)
            _isLoadingChannel.value = false
        }
    }

    /**
     * Clearing the value to null closes the channel screen. A details load still in flight is
     * cancelled, so it cannot reopen it.
     */
    fun closeChannel() {
        channelJob?.cancel()
        _openedChannel.value = null
    }

    /**
     * Both calls go straight to the download manager, whose downloadedVideos and downloadProgress
     * flows reflect the change.
     */
    fun downloadVideo(video: VideoItem) = downloadManager.downloadVideo(video)
    fun deleteDownload(videoId: String) = downloadManager.deleteDownload(videoId)
}

package com.garvivo.app.ui.screens

// Devuelve un proveedor que siempre entrega el progreso fijo indicado
internal fun progressProvider(progress: Float): () -> Float = { progress }

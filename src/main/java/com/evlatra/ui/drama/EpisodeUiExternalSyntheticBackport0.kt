package com.evlatra.ui.drama

package com.evlatra.app.data.model

package com.evlatra.data.api

/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.evlatra.app.network

interface ApiService

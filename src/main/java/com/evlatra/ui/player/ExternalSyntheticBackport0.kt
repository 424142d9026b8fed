/*
 * Empty public class that holds no state and adds no members.
 */
package com.evlatra.ui.player

class ExternalSyntheticBackport0 : Any()

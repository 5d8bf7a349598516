/*
 * Process-wide cached thread pool: every ExecutorService call is delegated to it, and it is
 * created lazily on the first getInstance.
 */
package com.zg.ble.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 线程池：one pool for the whole process.
 */
class ThreadPool private constructor() : ExecutorService by Executors.newCachedThreadPool() {
    companion object {
        private val pool by lazy { ThreadPool() }

        fun getInstance(): ThreadPool = pool
    }
}

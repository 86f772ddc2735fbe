package com.torsalix.publicfamily

/**
 * Older name of AppDataSource.
 */
interface Act : AppDataSource

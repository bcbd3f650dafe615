/* Stand-in for the native library DESDH that CDeviceFuncMdl loads: it exports nothing, since no native method is declared. */

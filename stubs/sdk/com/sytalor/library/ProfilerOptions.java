/* Stand-in for the profiling SDK's ProfilerOptions (com.sytalor.library), which no registry serves. */
package com.sytalor.library;

public class ProfilerOptions {
}

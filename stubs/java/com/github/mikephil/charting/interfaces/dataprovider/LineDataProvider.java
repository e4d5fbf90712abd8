// Stand-in for MPAndroidChart's LineDataProvider (not served here): only its type is used.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}

// Stand-in for MPAndroidChart's Highlight (not served here): only its type is used.
package com.github.mikephil.charting.highlight;

public class Highlight {
}

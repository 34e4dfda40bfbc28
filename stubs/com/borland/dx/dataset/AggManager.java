// Stand-in for the library class: aggregate maintenance of a data set (passed through only).
package com.borland.dx.dataset;

public class AggManager {
}

// Stand-in for AndroidAutoSize's CancelAdapt (me.jessyan.autosize.internal), which is not served: the
// marker an Activity implements to keep its own sizes. Without AutoSize nothing rescales, so the marker
// has no effect here.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}

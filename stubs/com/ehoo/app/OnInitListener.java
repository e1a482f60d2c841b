// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): the init answer.
package com.ehoo.app;

public interface OnInitListener {
    void onInitResult(String code);
}

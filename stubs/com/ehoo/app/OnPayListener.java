// Stand-in for the Ehoo SMS payment SDK (a billing service that can't be had here): the payment answer.
package com.ehoo.app;

public interface OnPayListener {
    boolean onPostPayResult(ResultBean result);
}

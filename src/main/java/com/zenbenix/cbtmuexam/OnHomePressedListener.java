/*
 * Callback contract with separate hooks for a short Home press and a long Home press.
 */
package com.zenbenix.cbtmuexam;

interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}

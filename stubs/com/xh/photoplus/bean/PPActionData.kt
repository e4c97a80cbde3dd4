/*
 * Stand-in for the maker's camera library (com.xh.photoplus): an entry of the camera screen's
 * capture-kind list.
 */
package com.xh.photoplus.bean

import com.xh.photoplus.PPAction

class PPActionData(val action: PPAction)

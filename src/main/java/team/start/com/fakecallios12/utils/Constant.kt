/*
 * Holds one shared string key whose value equals its name.
 */
package team.start.com.fakecallios12.utils

class Constant {

    companion object {
        val OBJ_INDEX = "OBJ_INDEX"
    }
}

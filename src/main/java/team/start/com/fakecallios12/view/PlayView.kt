/*
 * Declares a custom view that draws nothing beyond what the base View draws.
 */
package team.start.com.fakecallios12.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class PlayView:View{
    constructor(context: Context):super(context){

    }
    constructor(context: Context,attribute:AttributeSet,style:Int):super(context,attribute,style)

    /**
     * Adds no drawing of its own.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }
}

/*
 * Predicts an enlarged box around a given box. It takes a region five times as wide and nine times
 * as tall, starting half a box height above it, and resamples that region into a planar 3x128x72
 * buffer. It then runs the session and turns four edge fractions and two logits into a clamped
 * Rect with a probability. detectRegion is synchronized because inputBuffer and pixels persist
 * between calls, but fillInputBuffer is public and touches both outside that lock.
 */
package app.policy

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.Rect
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class RegionDetector(val environment:OrtEnvironment,val session:OrtSession):AutoCloseable{
/**
 * 128 rows by 72 columns per channel.
 */
val inputBuffer=FloatArray(3*128*72)
val inputShape=longArrayOf(1,3,128,72)
var pixels=IntArray(0)
// Resamples the region to 72x128 by averaging 4x4 samples; samples outside the image count as neutral grey
fun fillInputBuffer(bitmap:Bitmap,left:Float,top:Float,regionWidth:Float,regionHeight:Float){
val imageWidth=bitmap.width
val imageHeight=bitmap.height
val sourceLeft=floor(left).toInt().coerceIn(0,imageWidth)
val sourceTop=floor(top).toInt().coerceIn(0,imageHeight)
val sourceRight=ceil((left+regionWidth).toDouble()).toInt().coerceIn(0,imageWidth)
val sourceBottom=ceil((top+regionHeight).toDouble()).toInt().coerceIn(0,imageHeight)
val patchWidth=sourceRight-sourceLeft
val patchHeight=sourceBottom-sourceTop
// When the region misses the image entirely, no pixels are read and every sample is grey.
val hasNeutralSamples=patchWidth<=0||patchHeight<=0
if(!hasNeutralSamples){
if(pixels.size<patchWidth*patchHeight)pixels=IntArray(patchWidth*patchHeight)
bitmap.getPixels(pixels,0,patchWidth,sourceLeft,sourceTop,patchWidth,patchHeight)
}
val widthStep=regionWidth/72f
val heightStep=regionHeight/128f
val planeSize=72*128
// row indexes the 128 output rows and column the 72 output columns.
for(row in 0 until 128)for(column in 0 until 72){
var red=0f
var green=0f
var blue=0f
for(y in 0 until 4){
val sourceY=floor(top+((row+(y.toFloat()+.5f)/4f)*heightStep)).toInt()
for(x in 0 until 4){
val sourceX=floor(left+((column+(x.toFloat()+.5f)/4f)*widthStep)).toInt()
val pixel=if(!hasNeutralSamples&&sourceX in sourceLeft until sourceRight&&sourceY in sourceTop until sourceBottom){
pixels[(sourceY-sourceTop)*patchWidth+(sourceX-sourceLeft)]
}else{
red+=128f
green+=128f
blue+=128f
continue
}
red+=(pixel shr 16 and 255).toFloat()
green+=(pixel shr 8 and 255).toFloat()
blue+=(pixel and 255).toFloat()
}
}
val offset=row*72+column
// Dividing by 16 samples and by 255 gives a mean in 0..1, which is then mapped to -1..1.
inputBuffer[offset]=(red/16f/255f-.5f)/.5f
inputBuffer[planeSize+offset]=(green/16f/255f-.5f)/.5f
inputBuffer[planeSize*2+offset]=(blue/16f/255f-.5f)/.5f
}
}
// Predicts a larger region below and around the given box; the result always contains the given box
@Synchronized
fun detectRegion(picture:Bitmap,left:Int,top:Int,right:Int,bottom:Int):BodyBox?{
val faceWidth=(right-left).toFloat()
val faceHeight=(bottom-top).toFloat()
// A box under 16 pixels on either side, or a recycled bitmap, yields null before any work is done.
if(faceWidth<16f||faceHeight<16f||picture.isRecycled)return null
// Example: box 100..200 by 100..200 gives a patch at left -100, top 50, sized 500x900.
val patchLeft=(left+right)/2f-faceWidth*2.5f
val patchTop=top-faceHeight*.5f
val patchWidth=faceWidth*5f
val patchHeight=faceHeight*9f
fillInputBuffer(picture,patchLeft,patchTop,patchWidth,patchHeight)
OnnxTensor.createTensor(environment,FloatBuffer.wrap(inputBuffer),inputShape).use{tensor->
session.run(mapOf("input" to tensor)).use{result->
val values=((result[0].value as Array<*>)[0] as FloatArray).copyOf()
// Outputs are fractions of the patch, clamped to -0.3..1.3, so an edge can reach 30 percent beyond
// the patch.
val predictedLeft=patchLeft+patchWidth*values[0].coerceIn(-.3f,1.3f)
val predictedTop=patchTop+patchHeight*values[1].coerceIn(-.3f,1.3f)
val predictedRight=patchLeft+patchWidth*values[2].coerceIn(-.3f,1.3f)
val predictedBottom=patchTop+patchHeight*values[3].coerceIn(-.3f,1.3f)
// Takes the union with the input box, rounded outward, so the result contains it before clamping
// to the bitmap.
val bounds=Rect(
floor(min(predictedLeft,left.toFloat())).toInt().coerceIn(0,picture.width),
floor(min(predictedTop,top.toFloat())).toInt().coerceIn(0,picture.height),
ceil(max(predictedRight,right.toFloat()).toDouble()).toInt().coerceIn(0,picture.width),
ceil(max(predictedBottom,bottom.toFloat()).toDouble()).toInt().coerceIn(0,picture.height)
)
// Clamping can collapse a box lying outside the bitmap to empty, which returns null.
if(bounds.isEmpty)return null
// Softmax share of index 5, with the larger logit subtracted to avoid overflow.
val highest=maxOf(values[4],values[5])
val probability=exp((values[5]-highest).toDouble()).toFloat()/
(exp((values[4]-highest).toDouble()).toFloat()+exp((values[5]-highest).toDouble()).toFloat())
return BodyBox(bounds,probability)
}
}
}
override fun close(){
runCatching{session.close()}
}
}

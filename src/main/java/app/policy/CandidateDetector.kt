/*
 * Turns model outputs into scored boxes over a bitmap. A square tile is downsampled into
 * inputBuffer, and collectCandidates decodes a 12x12 grid into Detection candidates mapped back to
 * image coordinates. scoreCrop rescores one box from a 1:2 crop with scoreSession, and
 * suppressOverlaps thins overlapping results by score. No method here runs boxSession; inputBuffer
 * and inputShape hold its input. inputBuffer, cropBuffer and pixels are reused on every call
 * without locking, so concurrent calls on one instance would overwrite each other's data.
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

class CandidateDetector(@JvmField val environment:OrtEnvironment,@JvmField val boxSession:OrtSession,val scoreSession:OrtSession):AutoCloseable{
/**
 * Planar input with the red plane first, then green, then blue, each stored row by row.
 */
@JvmField val inputBuffer=FloatArray(3*192*192)
@JvmField val inputShape=longArrayOf(1,3,192,192)
/**
 * Scratch ARGB buffer shared by fillInputBuffer and scoreCrop; it only grows, so it may be larger
 * than the current read.
 */
var pixels=IntArray(0)
/**
 * Planar input for scoreSession, 128 rows by 64 columns per channel.
 */
val cropBuffer=FloatArray(3*128*64)
val cropShape=longArrayOf(1,3,128,64)
// Decodes a 12x12 grid of predictions, keeping confident cells that are local maxima among their neighbours
fun collectCandidates(objectness:Array<Array<FloatArray>>,sizes:Array<Array<FloatArray>>,offsets:Array<Array<FloatArray>>,originX:Int,originY:Int,scale:Float,maxWidth:Int,maxHeight:Int,candidates:ArrayList<Detection>){
val cells=12
for(row in 0 until cells)for(column in 0 until cells){
val first=objectness[0][row][column]
val second=objectness[1][row][column]
val highest=maxOf(first,second)
// Sigmoid of the larger channel logit: a logit of 0 gives 0.5, which passes, while -0.1 gives
// about 0.475, which is dropped.
val score=1f/(exp(-highest.toDouble()).toFloat()+1f)
if(score<0.5f)continue
var localMaximum=true
for(neighborRow in row-1..row+1)for(neighborColumn in column-1..column+1){
if(neighborRow==row&&neighborColumn==column)continue
if(neighborRow!in 0 until cells||neighborColumn!in 0 until cells)continue
// A tie does not clear localMaximum, so equal neighbouring peaks both survive; suppressOverlaps
// removes them later if they overlap.
if(maxOf(objectness[0][neighborRow][neighborColumn],objectness[1][neighborRow][neighborColumn])>highest)localMaximum=false
}
if(!localMaximum)continue
// Centre offsets are in cell units, and each cell spans 16 input pixels, so 12 cells cover 192.
// For example, column 3 with offset 0.5 gives centreX 56.
val centerX=(column+offsets[0][row][column])*16f
val centerY=(row+offsets[1][row][column])*16f
// Clamping the log size to ±3 bounds the box side to about 0.8..321 input pixels.
val boxWidth=exp(sizes[0][row][column].coerceIn(-3f,3f).toDouble()).toFloat()*16f
val boxHeight=exp(sizes[1][row][column].coerceIn(-3f,3f).toDouble()).toFloat()*16f
// scale and origin map input pixels back to the bitmap. Edges are clamped to the image, and boxes
// narrower or shorter than 24 pixels after clamping are discarded.
Rect(
(originX+(centerX-boxWidth/2f)*scale).toInt().coerceIn(0,maxWidth),
(originY+(centerY-boxHeight/2f)*scale).toInt().coerceIn(0,maxHeight),
(originX+(centerX+boxWidth/2f)*scale).toInt().coerceIn(0,maxWidth),
(originY+(centerY+boxHeight/2f)*scale).toInt().coerceIn(0,maxHeight)
).takeIf{it.width()>=24&&it.height()>=24}?.let{bounds->candidates.add(Detection(bounds,score))}
}
}
// Downsamples a square region to 192x192 by averaging 3x3 samples per output pixel
fun fillInputBuffer(bitmap:Bitmap,originX:Int,originY:Int,size:Int){
// The region from origin must lie inside the bitmap, because getPixels throws rather than clamps.
if(pixels.size<size*size)pixels=IntArray(size*size)
bitmap.getPixels(pixels,0,size,originX,originY,size,size)
// With size 576 the increment is 3, so the samples for output row 0 land at 0.5, 1.5 and 2.5,
// which floor to source rows 0, 1 and 2.
val increment=size.toFloat()/192f
for(row in 0 until 192)for(column in 0 until 192){
var red=0
var green=0
var blue=0
for(y in 0 until 3){
val sourceY=floor((row.toFloat()+(y.toFloat()+.5f)/3f)*increment).toInt().coerceIn(0,size-1)
for(x in 0 until 3){
val sourceX=floor((column.toFloat()+(x.toFloat()+.5f)/3f)*increment).toInt().coerceIn(0,size-1)
val pixel=pixels[sourceY*size+sourceX]
red+=pixel shr 16 and 255
green+=pixel shr 8 and 255
blue+=pixel and 255
}
}
val offset=row*192+column
// 2295 is 9 samples times 255, so each sum becomes a mean in 0..1, which is then mapped to -1..1.
inputBuffer[offset]=(red/2295f-.5f)/.5f
inputBuffer[192*192+offset]=(green/2295f-.5f)/.5f
inputBuffer[2*192*192+offset]=(blue/2295f-.5f)/.5f
}
}
// Scores a 1:2 crop around the box; samples outside the image count as neutral grey
fun scoreCrop(bitmap:Bitmap,bounds:Rect):Float{
// Pads the box by 20 percent, then enlarges one side so height is exactly twice width. A 100x100
// box becomes 120x120, then 120x240.
var cropWidth=bounds.width()*1.2f
var cropHeight=bounds.height()*1.2f
if(cropWidth*2f<cropHeight)cropWidth=cropHeight/2f else cropHeight=cropWidth*2f
val left=bounds.exactCenterX()-cropWidth/2f
val top=bounds.exactCenterY()-cropHeight/2f
val imageWidth=bitmap.width
val imageHeight=bitmap.height
// Only the part of the crop inside the image is copied; samples beyond it become grey below.
val sourceLeft=floor(left).toInt().coerceIn(0,imageWidth)
val sourceTop=floor(top).toInt().coerceIn(0,imageHeight)
val sourceRight=ceil((left+cropWidth).toDouble()).toInt().coerceIn(0,imageWidth)
val sourceBottom=ceil((top+cropHeight).toDouble()).toInt().coerceIn(0,imageHeight)
val copiedWidth=sourceRight-sourceLeft
val copiedHeight=sourceBottom-sourceTop
// A crop lying wholly outside the image scores 0 without running the model.
if(copiedWidth<=0||copiedHeight<=0)return 0f
if(pixels.size<copiedWidth*copiedHeight)pixels=IntArray(copiedWidth*copiedHeight)
bitmap.getPixels(pixels,0,copiedWidth,sourceLeft,sourceTop,copiedWidth,copiedHeight)
val widthStep=cropWidth/64f
val heightStep=cropHeight/128f
for(row in 0 until 128)for(column in 0 until 64){
var red=0f
var green=0f
var blue=0f
for(y in 0 until 4){
val sourceY=floor(top+((row+(y.toFloat()+.5f)/4f)*heightStep)).toInt()
for(x in 0 until 4){
val sourceX=floor(left+((column+(x.toFloat()+.5f)/4f)*widthStep)).toInt()
val pixel=if(sourceX in sourceLeft until sourceRight&&sourceY in sourceTop until sourceBottom){
pixels[(sourceY-sourceTop)*copiedWidth+(sourceX-sourceLeft)]
}else{
// Grey 128 normalises to about 0.004, close to zero.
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
val offset=row*64+column
// The sum of 16 samples divided by 16*255 gives a mean in 0..1, which is then mapped to -1..1.
cropBuffer[offset]=(red/(16f*255f)-.5f)/.5f
cropBuffer[64*128+offset]=(green/(16f*255f)-.5f)/.5f
cropBuffer[2*64*128+offset]=(blue/(16f*255f)-.5f)/.5f
}
OnnxTensor.createTensor(environment,FloatBuffer.wrap(cropBuffer),cropShape).use{tensor->
scoreSession.run(mapOf("input" to tensor)).use{result->
val logits=((result[0].value as Array<*>)[0] as FloatArray).copyOf()
// Two-class softmax that subtracts the larger logit so exp cannot overflow, returning the share of
// index 1. Logits 0 and 2 give about 0.88.
val highest=maxOf(logits[0],logits[1])
val positive=exp((logits[1]-highest).toDouble()).toFloat()
val negative=exp((logits[0]-highest).toDouble()).toFloat()
return positive/(negative+positive)
}
}
}
override fun close(){
// Each close is wrapped separately, so a failure on one still closes the other; environment is
// left open.
runCatching{boxSession.close()}
runCatching{scoreSession.close()}
}
companion object{
// Start offsets of square tiles along the longer side, overlapping by about a third
@JvmStatic fun buildOffsets(width:Int,height:Int,tile:Int):List<Pair<Int,Int>>{
val longSide=maxOf(width,height)
// Example: long side 1000 with tile 400 gives 1+ceil(600/264)=4 tiles, at offsets 0, 200, 400 and
// 600.
val tileCount=if(longSide<=tile)1 else 1+ceil((longSide-tile)/(tile*0.66)).toInt()
return (0 until tileCount).map{index->
val value=if(tileCount==1)0 else ((longSide-tile)*index)/(tileCount-1)
// Only the longer axis is tiled and a square counts as tall; the other offset is always 0.
if(height>=width)Pair(0,value) else Pair(value,0)
}
}
/**
 * Greedy suppression: candidates go from highest score down, and one is skipped if overlapRatio
 * with any kept box exceeds 0.5. The stable sort keeps input order among equal scores, and the
 * input list is not changed.
 */
@JvmStatic fun suppressOverlaps(candidates:ArrayList<Detection>):ArrayList<Detection>{
val kept=ArrayList<Detection>()
candidates.sortedByDescending{it.score}.forEach{candidate->
if(kept.none{other->FacelessFinderLoader.overlapRatio(other.bounds,candidate.bounds)>0.5f})kept.add(candidate)
}
return kept
}
}
}

// Stands in for the camera plugin's pigeon result wrapper under the name the glue files use: the
// same function as results.wrapResult.
package imagecore

object ResultHelpers {
    fun wrapResult(result: Any?): List<Any?> = results.wrapResult(result)
}

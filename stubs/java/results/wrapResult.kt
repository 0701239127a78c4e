// Stands in for the camera plugin's pigeon result wrapper (not served): a success as the list Dart
// reads, [result].
package results

fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
}

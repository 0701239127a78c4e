// Stands in for the camera plugin's pigeon error wrapper under the name the glue files use: the
// same object as Errors.
package errors

typealias ErrorWrapper = Errors

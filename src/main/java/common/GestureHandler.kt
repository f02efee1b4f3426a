package common

typealias GestureHandler = android.view.GestureDetector

// Base of the game canvas; the key fields live in KeyState.

abstract class BaseCanvas extends KeyState {
}

// An Actor whose sheet is shared: new Actor(sprite2) makes further Actors on the same image.
class Sprite2 extends Actor {

    Sprite2(int imageId, int tableId) {
        super(imageId, tableId);
    }

    Sprite2(int imageId, int tableId, int[] colors) {
        super(imageId, tableId, colors);
    }
}

// The shared sheet of a kind of level object; every object of that kind is a new Actor(template).
class ActorTemplate extends Sprite2 {

    ActorTemplate(int imageId, int tableId) {
        super(imageId, tableId);
    }
}

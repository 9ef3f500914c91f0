package in.fenridex.diarybook.event;

// EventBus event: the storage permission was granted, the shown entry may now be exported
public class ExportRequestEvent {
}
